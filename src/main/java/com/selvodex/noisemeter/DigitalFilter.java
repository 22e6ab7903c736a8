/*
 * Second-order IIR low-, high- and band-pass sections, plus frequency-weighting curves that return
 * a linear gain for a frequency in Hz. Each section owns its own coefficient and history fields.
 * Its PreCalc method derives normalized coefficients by bilinear substitution and zeroes the
 * history. Its Stream method then filters a short buffer in place and carries the history across
 * calls, so consecutive buffers form one continuous signal. UD evaluates the formula stored by
 * UDSet.
 */
package com.selvodex.noisemeter;

//
// Digital filter utility
//
public class DigitalFilter {


	/**
	 * Equals sqrt(1/2); SQRT_HALF*4*omegaC/Ts is the √2·ω·s term of a Butterworth denominator
	 * after substitution.
	 */
	private static float SQRT_HALF = 0.70710678118654752440084436210485f;

	/**
	 * x2 and y2 hold the newest input and output, x0 and y0 the oldest; all coefficients stay
	 * zero, so output stays zero, until LowPassFilterPreCalc runs.
	 */
	private float lpf_k1, lpf_k2, lpf_k4, lpf_k5, lpf_k6, lpf_x0, lpf_x1, lpf_x2, lpf_y0, lpf_y1, lpf_y2;

	// LowPassFilterPreCalc(omegaC, Ts)
	public void LowPassFilterPreCalc(float omegaC, float Ts) {

		// Substituting s = (2/Ts)(1-z^-1)/(1+z^-1) into ω²/(s² + √2ωs + ω²) and clearing (1+z^-1)²
		// gives these terms, with omegaC in rad/s and Ts in seconds.
		float w2 = omegaC*omegaC;
		float t2 = Ts*Ts;
		float c = 4/t2;

		lpf_k1 = w2 - SQRT_HALF*4*omegaC/Ts + c;
		lpf_k2 = 2*w2 - 8/t2;
		float d = SQRT_HALF*4*omegaC/Ts + w2 + c;
		lpf_k4 = w2;
		lpf_k5 = 2*w2;
		lpf_k6 = w2;

		// Dividing by d gives y(n) unit weight; the DC gain is then (k4+k5+k6)/(1+k1+k2) = 4ω²/4ω²
		// = 1.
		lpf_k1 /= d;
		lpf_k2 /= d;
		lpf_k4 /= d;
		lpf_k5 /= d;
		lpf_k6 /= d;

		// clear st
		lpf_x0 = lpf_x1 = lpf_x2 = 0.0f;
		lpf_y0 = lpf_y1 = lpf_y2 = 0.0f;
	}

	// LowPassFilterStream(*s)
	public void LowPassFilterStream(short[] s, int size) {
		for (int i = 0; i < size; i++) {
			lpf_x0 = lpf_x1;
			lpf_x1 = lpf_x2;
			lpf_x2 = s[i];
			lpf_y0 = lpf_y1;
			lpf_y1 = lpf_y2;
			// y(n)+k1*y(n-2)+k2*y(n-1)=k4*x(n)+k5*x(n-1)+k6*x(n-2)
			lpf_y2 = -lpf_k1*lpf_y0 - lpf_k2*lpf_y1 + lpf_k4*lpf_x2 + lpf_k5*lpf_x1 + lpf_k6*lpf_x0;
			s[i] = (short) lpf_y2;
		}
	}

	private float hpf_k1, hpf_k2, hpf_k4, hpf_k5, hpf_x0, hpf_x1, hpf_x2, hpf_y0, hpf_y1, hpf_y2;

	// HighPassFilterPreCalc(omegaC,Ts)
	public void HighPassFilterPreCalc(float omegaC, float Ts) {

		float w2 = omegaC*omegaC;
		float c = 2/Ts;
		float c2 = c*c;

		// Same substitution into s²/(s² + √2ωs + ω²) with c = 2/Ts; the taps c², -2c², c² block DC
		// and give gain 1 at Nyquist after dividing by d.
		hpf_k1 = c2 - SQRT_HALF*4*omegaC/Ts + w2;
		float nc2 = -2*c*c;
		hpf_k2 = 2*w2 + nc2;
		float d = SQRT_HALF*4*omegaC/Ts + c2 + w2;
		hpf_k4 = c2;
		hpf_k5 = nc2;

		hpf_k1 /= d;
		hpf_k2 /= d;
		hpf_k4 /= d;
		hpf_k5 /= d;

		// clear st
		hpf_x0 = hpf_x1 = hpf_x2 = 0.0f;
		hpf_y0 = hpf_y1 = hpf_y2 = 0.0f;
	}

	// HighPassFilterStream(*s)
	public void HighPassFilterStream(short[] s, int size) {
		for (int i = 0; i < size; i++) {
			hpf_x0 = hpf_x1;
			hpf_x1 = hpf_x2;
			hpf_x2 = s[i];
			hpf_y0 = hpf_y1;
			hpf_y1 = hpf_y2;
			// y(n)+k1*y(n-2)+k2*y(n-1)=k4*x(n)+k5*x(n-1)+k4*x(n-2)
			hpf_y2 = -hpf_k1*hpf_y0 - hpf_k2*hpf_y1 + hpf_k4*hpf_x0 + hpf_k5*hpf_x1 +hpf_k4*hpf_x2;
			s[i] = (short) hpf_y2;
		}
	}

	private float bpf_k1, bpf_k2, bpf_k4, bpf_k5, bpf_x0, bpf_x1, bpf_x2, bpf_y0, bpf_y1, bpf_y2;

	// BandPassFilterPreCalc(Omega0,Ts,BW)
	public void BandPassFilterPreCalc(float Omega0, float Ts, float BW) {

		float c1 = Omega0*Omega0;
		// c2 is the (Omega0/BW)·s term after substitution; the numerator maps to c2(1-z^-2), so
		// both DC and Nyquist are blocked.
		float c2 = Omega0/BW*2/Ts;
		float c3 = 4/(Ts*Ts);

		bpf_k1 = c1 -c2 +c3;
		bpf_k2 = 2*c1 - 8/(Ts*Ts);
		float c4 = c1 +c2 +c3;
		bpf_k4 = c2;
		bpf_k5 = c2;

		bpf_k1 /= c4;
		bpf_k2 /= c4;
		bpf_k4 /= c4;
		bpf_k5 /= c4;

		// clear st
		bpf_x0 = bpf_x1 = bpf_x2 = 0.0f;
		bpf_y0 = bpf_y1 = bpf_y2 = 0.0f;
	}

	// BandPassFilterStream(*s)
	public void BandPassFilterStream(short[] s, int size) {
		for (int i = 0; i < size; i++) {
			bpf_x0 = bpf_x1;
			bpf_x1 = bpf_x2;
			bpf_x2 = s[i];
			bpf_y0 = bpf_y1;
			bpf_y1 = bpf_y2;
			// y(n)+k1*y(n-2)+k2*y(n-1)=k4*x(n)-k5*x(n-2)
			bpf_y2 = -bpf_k2*bpf_y1 - bpf_k1*bpf_y0 + bpf_k4*bpf_x2 - bpf_k5*bpf_x0;
			s[i] = (short) bpf_y2;
		}
	}

	// A-weighting gain
	public float DBA(double freq) {
		// Every weighting first scales freq by 10^0.07 (about 1.175), so 1000 Hz is evaluated as
		// roughly 1175 Hz; the results are linear factors, not dB.
		freq = Math.pow(10, Math.log10(freq)+0.07);
		double f2 = freq*freq;
		double rv = Math.pow(freq,4)*1.8737417427276254E08 / ((424.36000000000007+f2)*Math.sqrt((11599.29+f2)*(544496.4099999999+f2))*(f2+1.4884E08));
		return (float) rv;
	}

	// B-weighting gain
	public float DBB(double freq) {
		freq = Math.pow(10, Math.log10(freq)+0.07);
		double f2 = freq*freq;
		double rv = Math.pow(freq,3)*1.5177486400809377E08 / ((424.36000000000007+f2)*Math.sqrt(25122.25+f2)*(f2+1.4884E08));
		return (float) rv;
	}

	// C-weighting gain
	public float DBC(double freq) {
		freq = Math.pow(10, Math.log10(freq)+0.07);
		double f2 = freq*freq;
		double rv = 1.4990358610239998E08*freq*freq / ((424.36000000000007+f2)*(f2+1.4884E08));
		return (float) rv;
	}

	// ITU-R468 weighting filter
	public float ITU_R_468(double freq) {
		freq = Math.pow(10, Math.log10(freq)+0.07);

		double mag2 = Math.pow(10, -24)*-4.737338981378384*Math.pow(freq, 6)
				+ Math.pow(10, -15)*2.043828333606125*Math.pow(freq, 4)
				- Math.pow(10, -7)*1.363894795463638*Math.pow(freq, 2) + 1.0;

		double mag = Math.pow(10, -19)*1.306612257412824*Math.pow(freq, 5)
				- Math.pow(10, -11)*2.118150887518656*Math.pow(freq, 3)
				+ Math.pow(10, -4)*5.559488023498642*freq;

		double r3 = Math.pow(10, -4)*1.246332637532143*freq*8.16457831116944;
		double rate = r3 / Math.sqrt(Math.pow(mag2, 2) + Math.pow(mag, 2));
		return (float)rate;
	}

	/**
	 * A trial evaluation at 1000 that returns 1.7e-308 counts as failure; an empty formula is then
	 * stored and false returned.
	 */
	public boolean UDSet(String formula) {
		// test
		double res = mCalc.calc(formula, 1000);
		if (res == 1.7e-308) {
			formula = "";
		}
		mUdFunc = formula;
		return (res != 1.7e-308);
	}

	private String mUdFunc = "";

	private Calc mCalc = new Calc();

	public float UD(double freq) {
		// Stays 1 if calc throws; otherwise the result is clamped to 0..1000, e.g. -3 becomes 0.
		double res = 1;	
		try {
			freq = Math.pow(10, Math.log10(freq)+0.07);
			res = mCalc.calc(mUdFunc, freq);
			if(res<0){res=0;}
			if(1000<res){res = 1000;}
		} catch (Exception ex) {}
		return (float)res;
	}	
}
