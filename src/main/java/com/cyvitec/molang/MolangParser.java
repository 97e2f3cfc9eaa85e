/*
 * Turns a math expression string into a number. The constructor tokenizes the whole string once
 * into a token list that ends with an EOF token. evaluate then walks that list with the cursor pos
 * and computes values directly while parsing, with one method per precedence level and no syntax
 * tree. Because evaluate resets pos, one parser can be evaluated again against other contexts, but
 * each call shares and moves that single cursor. Variable names are resolved through
 * MolangContext.get, so a name that is set nowhere reads as 0.0 rather than failing.
 */
package com.cyvitec.molang;

import java.util.ArrayList;
import java.util.List;

/**
 * Recursive-descent Molang math expression parser/interpreter.
 *
 * <p>Supports:</p>
 * <ul>
 *   <li>Arithmetic: {@code + - * / %}</li>
 *   <li>Comparison: {@code == != < > <= >=}</li>
 *   <li>Ternary: {@code condition ? trueExpr : falseExpr}</li>
 *   <li>Parenthesized sub-expressions: {@code (expr)}</li>
 *   <li>Variable references: plain or dotted names such as
 *       {@code variable.name} or {@code query.name}</li>
 *   <li>Built-in math functions: {@code math.sin}, {@code math.cos},
 *       {@code math.sqrt}, {@code math.abs}, {@code math.lerp},
 *       {@code math.clamp}, {@code math.exp}, {@code math.log},
 *       {@code math.floor}, {@code math.ceil}, {@code math.round},
 *       {@code math.min}, {@code math.max}, {@code math.pow},
 *       {@code math.mod}, {@code math.pi}, {@code math.e}</li>
 * </ul>
 *
 * <p>All numbers are parsed as double. Expressions are case-sensitive.</p>
 */
public class MolangParser {

    /**
     * Thrown when a Molang expression cannot be parsed or evaluated.
     */
    public static class MolangException extends RuntimeException {
        public MolangException(String message) {
            super(message);
        }
    }

    // Token types for the parser
    private enum TokenType {
        NUMBER,
        IDENTIFIER,
        DOT,
        LPAREN, RPAREN,
        COMMA,
        PLUS, MINUS, STAR, SLASH, PERCENT,
        EQ, NEQ, LT, GT, LEQ, GEQ,
        QUESTION, COLON,
        /**
         * Sentinel added after the last real token, so peek always has a token to return and every
         * parse level stops on it.
         */
        EOF
    }

    /**
     * Only NUMBER tokens carry a meaningful value; other tokens keep 0.0 and use text for error
     * messages.
     */
    private static class Token {
        final TokenType type;
        final String text;
        final double value;

        Token(TokenType type, String text) {
            this.type = type;
            this.text = text;
            this.value = 0.0;
        }

        Token(double value) {
            this.type = TokenType.NUMBER;
            // Number text comes from Double.toString, so the literal 2 appears as 2.0 in error
            // messages.
            this.text = Double.toString(value);
            this.value = value;
        }

        @Override
        public String toString() {
            return type + "(" + text + ")";
        }
    }

    private final String input;
    private final List<Token> tokens;
    /**
     * Index of the next unread token; it starts at 0 and evaluate resets it before each run.
     */
    private int pos;

    /**
     * Create a parser for the given Molang expression string.
     *
     * @param input the expression to parse (e.g., "variable.walk * 2 + math.sin(query.anim_time)")
     */
    public MolangParser(String input) {
        this.input = input;
        this.tokens = new ArrayList<>();
        this.pos = 0;
        // Tokenizing here means lexical errors, such as a lone '=', are thrown by the constructor
        // before evaluate is ever called.
        tokenize();
    }

    /**
     * Evaluate this Molang expression against the given context.
     *
     * @param context variable storage (must not be null)
     * @return evaluated result
     * @throws MolangException on parse or evaluation errors
     */
    public double evaluate(MolangContext context) {
        this.pos = 0;
        double result = parseExpression(context);
        // Rejects leftover input: for "1 2" the parser reads 1, stops at NUMBER 2, and throws
        // here.
        if (pos < tokens.size() && tokens.get(pos).type != TokenType.EOF) {
            throw new MolangException("Unexpected token: " + tokens.get(pos));
        }
        return result;
    }

    /**
     * Convenience: parse then evaluate in one call.
     *
     * @param expression Molang expression string
     * @param context    variable context
     * @return evaluated result
     */
    public static double eval(String expression, MolangContext context) {
        return new MolangParser(expression).evaluate(context);
    }

    // --- Tokenizer ---

    private void tokenize() {
        int i = 0;
        while (i < input.length()) {
            char c = input.charAt(i);

            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }

            // Number literal (a lone '.' becomes a DOT token)
            if (Character.isDigit(c) || c == '.') {
                int start = i;
                // A leading dot uses up the single allowed dot, so ".5" reads as 0.5, and "1.5.2"
                // splits into the numbers 1.5 and 0.2, which evaluate then rejects as an
                // unexpected token.
                boolean hasDot = c == '.';
                i++;
                while (i < input.length()) {
                    char d = input.charAt(i);
                    if (Character.isDigit(d)) {
                        i++;
                    } else if (d == '.' && !hasDot) {
                        hasDot = true;
                        i++;
                    } else {
                        break;
                    }
                }
                String numStr = input.substring(start, i);
                // A dot followed by a letter, as in math.sin, becomes DOT. A dot followed by a
                // digit is read as a number instead.
                if (numStr.equals(".")) {
                    tokens.add(new Token(TokenType.DOT, "."));
                } else {
                    // Double.parseDouble also accepts a trailing dot, so "3." becomes 3.0.
                    tokens.add(new Token(Double.parseDouble(numStr)));
                }
                continue;
            }

            // Identifier (variable names, function names)
            if (Character.isLetter(c) || c == '_') {
                int start = i;
                i++;
                // Character.isLetter and isLetterOrDigit accept Unicode letters and digits, not
                // only ASCII.
                while (i < input.length() && (Character.isLetterOrDigit(input.charAt(i)) || input.charAt(i) == '_')) {
                    i++;
                }
                String ident = input.substring(start, i);
                tokens.add(new Token(TokenType.IDENTIFIER, ident));
                continue;
            }

            // Single-char tokens
            switch (c) {
                case '(':
                    tokens.add(new Token(TokenType.LPAREN, "("));
                    break;
                case ')':
                    tokens.add(new Token(TokenType.RPAREN, ")"));
                    break;
                case ',':
                    tokens.add(new Token(TokenType.COMMA, ","));
                    break;
                case '.':
                    tokens.add(new Token(TokenType.DOT, "."));
                    break;
                case '+':
                    tokens.add(new Token(TokenType.PLUS, "+"));
                    break;
                case '-':
                    tokens.add(new Token(TokenType.MINUS, "-"));
                    break;
                case '*':
                    tokens.add(new Token(TokenType.STAR, "*"));
                    break;
                case '/':
                    tokens.add(new Token(TokenType.SLASH, "/"));
                    break;
                case '%':
                    tokens.add(new Token(TokenType.PERCENT, "%"));
                    break;
                case '?':
                    tokens.add(new Token(TokenType.QUESTION, "?"));
                    break;
                case ':':
                    tokens.add(new Token(TokenType.COLON, ":"));
                    break;
                case '=':
                    // A single '=' is never valid because the grammar has no assignment; only "=="
                    // is accepted.
                    if (i + 1 < input.length() && input.charAt(i + 1) == '=') {
                        tokens.add(new Token(TokenType.EQ, "=="));
                        i++;
                    } else {
                        throw new MolangException("Unexpected character '=' at position " + i);
                    }
                    break;
                case '!':
                    if (i + 1 < input.length() && input.charAt(i + 1) == '=') {
                        tokens.add(new Token(TokenType.NEQ, "!="));
                        i++;
                    } else {
                        throw new MolangException("Unexpected character '!' at position " + i);
                    }
                    break;
                case '<':
                    if (i + 1 < input.length() && input.charAt(i + 1) == '=') {
                        tokens.add(new Token(TokenType.LEQ, "<="));
                        i++;
                    } else {
                        tokens.add(new Token(TokenType.LT, "<"));
                    }
                    break;
                case '>':
                    if (i + 1 < input.length() && input.charAt(i + 1) == '=') {
                        tokens.add(new Token(TokenType.GEQ, ">="));
                        i++;
                    } else {
                        tokens.add(new Token(TokenType.GT, ">"));
                    }
                    break;
                default:
                    throw new MolangException("Unexpected character '" + c + "' at position " + i);
            }
            // Moves past the current character. Two-character operators already added one above,
            // so they advance by two in total.
            i++;
        }
        tokens.add(new Token(TokenType.EOF, ""));
    }

    private Token peek() {
        // Once pos passes the end, the final EOF token is returned instead of throwing.
        return pos < tokens.size() ? tokens.get(pos) : tokens.get(tokens.size() - 1);
    }

    private Token advance() {
        // No bounds check here. Every caller advances only after peek has confirmed a non-EOF
        // type, so pos never moves past the EOF token.
        return tokens.get(pos++);
    }

    /**
     * Consumes the next token only if it has the required type; otherwise throws with the type and
     * text that were found.
     */
    private Token expect(TokenType type) {
        Token t = peek();
        if (t.type != type) {
            throw new MolangException("Expected " + type + " but got " + t.type + " (" + t.text + ")");
        }
        return advance();
    }

    /**
     * Consumes the next token only when its type matches, which lets each level try its operators
     * in turn.
     */
    private boolean match(TokenType type) {
        if (peek().type == type) {
            advance();
            return true;
        }
        return false;
    }

    // --- Recursive-descent parser ---
    // Precedence (low to high):
    // 1. Ternary: ? :
    // 2. Comparison: == != < > <= >=
    // 3. Additive: + -
    // 4. Multiplicative: * / %
    // 5. Unary: + -
    // 6. Primary: number, identifier (with dotted names), function(args), (expr)

    private double parseExpression(MolangContext context) {
        return parseTernary(context);
    }

    /**
     * Both branches are always computed, so "1 ? 1/0 : 2" still throws. Branches recurse through
     * parseExpression, so "a ? b : c ? d : e" groups as a ? b : (c ? d : e).
     */
    private double parseTernary(MolangContext context) {
        double condition = parseComparison(context);
        if (match(TokenType.QUESTION)) {
            double trueExpr = parseExpression(context);
            expect(TokenType.COLON);
            double falseExpr = parseExpression(context);
            // Any nonzero condition selects the true branch. NaN is not equal to 0.0, so a NaN
            // condition also selects it.
            return condition != 0.0 ? trueExpr : falseExpr;
        }
        return condition;
    }

    /**
     * Comparisons chain left to right on 1.0 and 0.0 results: "1 < 2 < 3" is (1.0) < 3, giving
     * 1.0, while "3 > 2 > 1" is 1.0 > 1, giving 0.0.
     */
    private double parseComparison(MolangContext context) {
        double left = parseAddition(context);
        while (true) {
            if (match(TokenType.EQ)) {
                double right = parseAddition(context);
                // Uses exact double equality, so "0.1 + 0.2 == 0.3" yields 0.0.
                left = (left == right) ? 1.0 : 0.0;
            } else if (match(TokenType.NEQ)) {
                double right = parseAddition(context);
                left = (left != right) ? 1.0 : 0.0;
            } else if (match(TokenType.LT)) {
                double right = parseAddition(context);
                left = (left < right) ? 1.0 : 0.0;
            } else if (match(TokenType.GT)) {
                double right = parseAddition(context);
                left = (left > right) ? 1.0 : 0.0;
            } else if (match(TokenType.LEQ)) {
                double right = parseAddition(context);
                left = (left <= right) ? 1.0 : 0.0;
            } else if (match(TokenType.GEQ)) {
                double right = parseAddition(context);
                left = (left >= right) ? 1.0 : 0.0;
            } else {
                break;
            }
        }
        return left;
    }

    /**
     * Left-associative: "10 - 4 - 3" is (10 - 4) - 3 = 3.
     */
    private double parseAddition(MolangContext context) {
        double left = parseMultiplication(context);
        while (true) {
            if (match(TokenType.PLUS)) {
                double right = parseMultiplication(context);
                left = left + right;
            } else if (match(TokenType.MINUS)) {
                double right = parseMultiplication(context);
                left = left - right;
            } else {
                break;
            }
        }
        return left;
    }

    private double parseMultiplication(MolangContext context) {
        double left = parseUnary(context);
        while (true) {
            if (match(TokenType.STAR)) {
                double right = parseUnary(context);
                left = left * right;
            } else if (match(TokenType.SLASH)) {
                double right = parseUnary(context);
                // A divisor of exactly zero throws instead of giving Infinity or NaN. -0.0 == 0.0
                // is true, so negative zero throws too.
                if (right == 0.0) {
                    throw new MolangException("Division by zero");
                }
                left = left / right;
            } else if (match(TokenType.PERCENT)) {
                double right = parseUnary(context);
                if (right == 0.0) {
                    throw new MolangException("Modulo by zero");
                }
                // Java % keeps the sign of the dividend: -7 % 3 is -1, not 2.
                left = left % right;
            } else {
                break;
            }
        }
        return left;
    }

    /**
     * Unary signs bind tighter than * and /, so "-2 * 3" is -6. They may repeat, so "--2" is 2.
     */
    private double parseUnary(MolangContext context) {
        if (match(TokenType.PLUS)) {
            return parseUnary(context);
        }
        if (match(TokenType.MINUS)) {
            return -parseUnary(context);
        }
        return parsePrimary(context);
    }

    private double parsePrimary(MolangContext context) {
        // Parenthesized expression
        if (match(TokenType.LPAREN)) {
            double expr = parseExpression(context);
            expect(TokenType.RPAREN);
            return expr;
        }

        // Number literal
        if (match(TokenType.NUMBER)) {
            // match has already consumed the NUMBER token, so its value sits one position behind
            // pos.
            return tokens.get(pos - 1).value;
        }

        // Identifier or function call
        if (peek().type == TokenType.IDENTIFIER) {
            String name = advance().text;

            // Check for dotted name (e.g., math.sin, variable.walk)
            if (peek().type == TokenType.DOT) {
                advance(); // consume DOT
                // Only one dot level is read. In "a.b.c" the second DOT is left over, and evaluate
                // rejects it as an unexpected token.
                String member = expect(TokenType.IDENTIFIER).text;
                String qualified = name + "." + member;

                // Check for function call
                if (peek().type == TokenType.LPAREN) {
                    advance(); // consume LPAREN
                    List<Double> args = new ArrayList<>();
                    // An empty argument list is allowed, which is the only way to reach math.pi
                    // and math.e. Without parentheses, "math.pi" is read as a context variable and
                    // gives 0.0 unless it is set.
                    if (peek().type != TokenType.RPAREN) {
                        // Arguments are fully evaluated before the function name is checked, so an
                        // error inside an argument is thrown before an unknown-function error.
                        args.add(parseExpression(context));
                        while (match(TokenType.COMMA)) {
                            args.add(parseExpression(context));
                        }
                    }
                    expect(TokenType.RPAREN);
                    return applyMathFunction(qualified, args);
                }

                // Simple variable reference
                return context.get(qualified);
            }

            // Simple identifier (non-dotted, treat as variable for convenience)
            return context.get(name);
        }

        // Reached for tokens that cannot start an operand, for example ")" or EOF in "1 +".
        throw new MolangException("Expected expression but got " + peek());
    }

    // --- Built-in math functions ---

    private double applyMathFunction(String name, List<Double> args) {
        switch (name) {
            case "math.sin":
                if (args.size() != 1) throw new MolangException("math.sin() requires 1 argument");
                return Math.sin(args.get(0));
            case "math.cos":
                if (args.size() != 1) throw new MolangException("math.cos() requires 1 argument");
                return Math.cos(args.get(0));
            case "math.sqrt":
                if (args.size() != 1) throw new MolangException("math.sqrt() requires 1 argument");
                double v = args.get(0);
                // Negative input throws instead of returning NaN. -0.0 is not below zero, so it
                // passes through and returns -0.0.
                if (v < 0) throw new MolangException("math.sqrt() negative argument");
                return Math.sqrt(v);
            case "math.abs":
                if (args.size() != 1) throw new MolangException("math.abs() requires 1 argument");
                return Math.abs(args.get(0));
            case "math.lerp": {
                if (args.size() != 3) throw new MolangException("math.lerp() requires 3 arguments");
                double a = args.get(0);
                double b = args.get(1);
                double t = args.get(2);
                // t is not clamped, so it extrapolates: lerp(0, 10, 1.5) is 15.
                return a + (b - a) * t;
            }
            case "math.clamp": {
                if (args.size() != 3) throw new MolangException("math.clamp() requires 3 arguments");
                double val = args.get(0);
                double min = args.get(1);
                double max = args.get(2);
                // When min exceeds max, min wins: clamp(5, 10, 0) gives min(0, 5) = 0, then
                // max(10, 0) = 10.
                return Math.max(min, Math.min(max, val));
            }
            case "math.exp":
                if (args.size() != 1) throw new MolangException("math.exp() requires 1 argument");
                return Math.exp(args.get(0));
            case "math.log":
                if (args.size() != 1) throw new MolangException("math.log() requires 1 argument");
                // Natural logarithm with no range check: log(0) gives -Infinity and a negative
                // input gives NaN.
                return Math.log(args.get(0));
            case "math.floor":
                if (args.size() != 1) throw new MolangException("math.floor() requires 1 argument");
                return Math.floor(args.get(0));
            case "math.ceil":
                if (args.size() != 1) throw new MolangException("math.ceil() requires 1 argument");
                return Math.ceil(args.get(0));
            case "math.round":
                if (args.size() != 1) throw new MolangException("math.round() requires 1 argument");
                // Math.round(double) returns a long, which is widened back to double. Halves round
                // up, so round(-2.5) is -2.
                return Math.round(args.get(0));
            case "math.min":
                if (args.size() != 2) throw new MolangException("math.min() requires 2 arguments");
                return Math.min(args.get(0), args.get(1));
            case "math.max":
                if (args.size() != 2) throw new MolangException("math.max() requires 2 arguments");
                return Math.max(args.get(0), args.get(1));
            case "math.pow":
                if (args.size() != 2) throw new MolangException("math.pow() requires 2 arguments");
                return Math.pow(args.get(0), args.get(1));
            case "math.mod": {
                if (args.size() != 2) throw new MolangException("math.mod() requires 2 arguments");
                double a = args.get(0);
                double b = args.get(1);
                // Mirrors the % operator's zero check, so both ways of taking a remainder fail in
                // the same way.
                if (b == 0.0) throw new MolangException("math.mod() division by zero");
                return a % b;
            }
            case "math.pi":
                if (!args.isEmpty()) throw new MolangException("math.pi does not take arguments");
                return Math.PI;
            case "math.e":
                if (!args.isEmpty()) throw new MolangException("math.e does not take arguments");
                return Math.E;
            default:
                throw new MolangException("Unknown function: " + name);
        }
    }
}
