/*
 * Evaluates an arithmetic and logical expression string for one value of the variable f, by
 * recursive descent. calc primes the character reader and the lexer, then each parse level calls
 * the next tighter one: logical, comparison, additive, multiplicative, unary minus, power,
 * primary, with identifiers resolved to f, pi or a one-argument function. Every level shares the
 * current token in type, with num or str holding its payload, and lex advances by exactly one
 * token. A level that cannot go on sets type to _ERROR_, which matches no operator loop, so
 * parsing unwinds and calc rejects the result.
 */
package com.selvodex.noisemeter;

//수식해석기
// calc() : 계산함수, data로 주어진 계산식을 변수 f 값으로 계산한다  계산값을 리턴 (오류시 1.7E-308)
// _F_    : 계산식에서의 변수 ( 이 계산기는 변수가 f 하나 )
// 수식의 형태 : f*3-5.2/pi+ln(2.22)+log(2.22)^2
public class Calc {

    private double _F_;   //계산식에서의 변수값
    private double _PI_ = 3.14159265359 ;
    /**
     * Value of the current NUM token, set by lex.
     */
    private double num;
    /**
     * data is the expression being read; str holds the lowercase letters of the current STRING
     * token.
     */
    private String data, str;
    /**
     * One character of lookahead, already lowercased; 0 means past the end of data.
     */
    private char currentChar;
    /**
     * Kind of the current token, one of the constants below; parse methods test it before
     * consuming with lex.
     */
    private int type;
    /**
     * pmax is the length of data and pidx the index of the next character GetChar will read.
     */
    private int pmax, pidx;
    // tokens
    private static final int AND = 0, OR = 1, LT = 2, GT = 3, ADD = 4,
            SUB = 5, MUL = 6, DIV = 7, OPEN = 8, CLOSE = 9,
            NUM	 = 10, STRING = 11,	EXP = 12, END = 13, _ERROR_ = 14;

    /**
     * & and | share one precedence and group left to right, so "1|0&0" is (1|0)&0 = 0. Both
     * operands are always evaluated, and the result is 0 or 1.
     */
    private double parseLogical() {

        double value = parseComparison();
        while (type == AND || type == OR) {
            if (type == AND) {
                lex();
                double r = parseComparison();
                value = (r == 0 || value == 0) ? 0 : 1;
            } else if (type == OR) {
                lex();
                double r = parseComparison();
                value = (r == 0 && value == 0) ? 0 : 1;
            }
        }
        return value;
    }

    /**
     * Each comparison yields 1 or 0 and chains left to right: "1<2<3" is (1<2)<3, so 1<3 = 1.
     */
    private double parseComparison() {

        double value = parseAdditive();
        while (type == LT || type == GT) {
            if (type == LT) {
                lex();
                value = value < parseAdditive() ? 1 : 0;
            } else if (type == GT) {
                lex();
                value = value > parseAdditive() ? 1 : 0;
            }
        }
        return value;
    }

    private double parseAdditive() {

        double value = parseMultiplicative();
        while (type == ADD || type == SUB) {
            if (type == ADD) {
                lex();
                value += parseMultiplicative();
            } else if (type == SUB) {
                lex();
                value -= parseMultiplicative();
            }
        }
        return value;
    }

    private double parseMultiplicative() {

        double value = parseUnary();
        while (type == MUL || type == DIV) {
            if (type == MUL) {
                lex();
                value *= parseUnary();
            } else if (type == DIV) {
                lex();
                // Division by zero is not an error here; it follows double arithmetic and yields
                // an infinity or NaN.
                value /= parseUnary();
            }
        }
        return value;
    }

    /**
     * Only one leading minus is taken, and it applies after the power, so "-2^2" gives -4 while
     * "--2" ends in _ERROR_.
     */
    private double parseUnary() {

        double value = 0;
        if (type == SUB) {
            lex();
            value = 0 - parsePower();
        } else
            value = parsePower();
        return value;
    }

    /**
     * Powers group left to right, so "2^3^2" is (2^3)^2 = 64. The exponent is a primary, so "2^-1"
     * fails and needs "2^(-1)".
     */
    private double parsePower() {

        double value = parsePrimary();
        while (type == EXP) {
            lex();
            value = Math.pow(value, parsePrimary());
        }
        return value;
    }

    private double parsePrimary() {

        double value = 0;
        if (type == OPEN) {
            lex();
            value = parseLogical();
            // A missing ')' flags an error rather than being assumed.
            if (type == CLOSE)
                lex();
            else
                type = _ERROR_;
        } else if (type == NUM) {
            value = num;
            lex();
        } else if (type == STRING) {
            value = parseIdentifier();
        } else
            type = _ERROR_;
        return value;
    }

    private void GetChar() {
        currentChar = pidx < pmax ? data.charAt(pidx) : 0;
        // Uppercase letters are folded to lowercase, so "PI" and "Sin" match the identifier table.
        if( 'A' <= currentChar && currentChar <= 'Z'  )
            currentChar += ('a' - 'A');
        ++pidx;
    }
    /**
     * Identifiers hold only letters, so "log10" lexes as "log" followed by the number 10 and
     * evaluates to log10(10) = 1.
     */
    private double parseIdentifier() {

        double value = 0;
        // A function's argument is a primary, so parentheses are optional and bind tightly:
        // "sin f*2" is sin(f)*2, "log(f)^2" is the square of log(f) and a negative argument takes
        // parentheses, as in "sin(-f)". "log" is base 10, "ln" is natural and "sqr" is the square
        // root.
        if ( str.equals("f") ) {
            lex();
            value = _F_;
        } else if ( str.equals("pi") ) {
            lex();
            value = _PI_;
        } else if ( str.equals("abs") ) {
            lex();
            value = Math.abs(parsePrimary());
        } else if ( str.equals("acos") ) {
            lex();
            value = Math.acos(parsePrimary());
        } else if ( str.equals("asin") ) {
            lex();
            value = Math.asin(parsePrimary());
        } else if ( str.equals("atan") ) {
            lex();
            value = Math.atan(parsePrimary());
        } else if ( str.equals("ceil") ) {
            lex();
            value = Math.ceil(parsePrimary());
        } else if ( str.equals("cos") ) {
            lex();
            value = Math.cos(parsePrimary());
        } else if ( str.equals("cosh") ) {
            lex();
            value = Math.cosh(parsePrimary());
        } else if ( str.equals("exp") ) {
            lex();
            value = Math.exp(parsePrimary());
        }
        else if ( str.equals("floor") ) {
            lex();
            value = Math.floor(parsePrimary());
        } else if ( str.equals("ln") ) {
            lex();
            value = Math.log(parsePrimary());
        } else if ( str.equals("log") ) {
            lex();
            value = Math.log10(parsePrimary());
        } else if ( str.equals("sin") ) {
            lex();
            value = Math.sin(parsePrimary());
        } else if ( str.equals("sinh") ) {
            lex();
            value = Math.sinh(parsePrimary());
        } else if ( str.equals("sqr") ) {
            lex();
            value = Math.sqrt(parsePrimary());
        } else if ( str.equals("tan") ) {
            lex();
            value = Math.tan(parsePrimary());
        } else if ( str.equals("tanh") ) {
            lex();
            value = Math.tanh(parsePrimary());
        } else
            type = _ERROR_;
        return value;
    }

    private void lex() {

        // Only the space character is skipped; a tab or newline becomes _ERROR_.
        while (currentChar == ' ')
            GetChar();

        if (currentChar == '&') {
            type = AND;
        } else if (currentChar == '|') {
            type = OR;
        } else if (currentChar == '<') {
            type = LT;
        } else if (currentChar == '>') {
            type = GT;
        } else if (currentChar == '+') {
            type = ADD;
        } else if (currentChar == '-') {
            type = SUB;
        } else if (currentChar == '*') {
            type = MUL;
        } else if (currentChar == '/') {
            type = DIV;
        } else if (currentChar == '(') {
            type = OPEN;
        } else if (currentChar == ')') {
            type = CLOSE;
        } else if (currentChar == '^') {
            type = EXP;
        } else if ('0' <= currentChar && currentChar <= '9' || currentChar == '.') {
            // Parse NUMBER
            type = NUM;
            num = 0;
            // factor is 0 while reading the integer part, then the place value of the next
            // fraction digit. "2.5" gives num 2, then factor 0.1, then num 2 + 5*0.1 = 2.5. A lone
            // "." gives 0.
            double factor = 0;
            while ('0' <= currentChar && currentChar <= '9' || currentChar == '.') {
                if (currentChar == '.') {
                    if (factor == 0) {
                        factor = 0.1;
                    } else {
                        // A second decimal point makes the whole token invalid.
                        type = _ERROR_;
                        return;
                    }
                } else if (factor == 0) {
                    num = num * 10 + (currentChar - '0');
                } else {
                    num += (currentChar - '0') * factor;
                    factor *= 0.1;
                }
                GetChar();
            }
            // Returns without GetChar because the loop has already left currentChar on the first
            // character after the number.
            return;

        } else if( 'a' <= currentChar && currentChar <= 'z'  ) {
            type = STRING;
            str = "";
            while ( 'a' <= currentChar && currentChar <= 'z'  ) {
                str = str + currentChar ;
                GetChar();
            }
            return;
        } else if (currentChar == 0)
            type = END;
        else
            type = _ERROR_;
        // Single-character tokens, END and errors consume their character here; at the end GetChar
        // keeps returning 0.
        GetChar();
    }

    /**
     * Fields hold the parse state, so calls on one instance must not overlap. A null _data throws
     * NullPointerException at length().
     */
    public double calc(String _data, double _f_) {

        data = _data;
        _F_ = _f_;
        pmax = _data.length();
        pidx = 0;
        // Loads the first character, then lex turns it into the first token that parseLogical
        // expects in type.
        GetChar();
        lex();
        double result = parseLogical();
        // Anything left unread, such as an unmatched ')' or an error token, turns the whole result
        // into the sentinel.
        if ( type != END )
            result = 1.7E-308 ;
        return result;
    }

}
