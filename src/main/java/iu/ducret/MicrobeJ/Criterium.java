/*
 * Evaluates boolean filter text such as "area > 10 and circularity < 0.8". eval swaps each field
 * name for its value from a Property; evalExpression then rewrites every comparison piece into
 * true or false and hands the remaining boolean text to MVEL. getFields collects the
 * identifier-like tokens, and trim strips whitespace from the pieces.
 */
package iu.ducret.MicrobeJ;

import java.util.HashSet;
import java.util.Set;

import com.fathzer.soft.javaluator.DoubleEvaluator;

import org.mvel2.MVEL;

/**
 * Evaluates boolean filter expressions, optionally against the values of a Property.
 */
public class Criterium {

    public static boolean eval(String expression, Property property) {
        // An empty expression or a null property gives false without evaluation.
        if (expression.length() > 0 && property != null) {
            for (String keyword : getFields(expression)) {
                Object value = property.get(keyword);
                if (value != null) {
                    // Word boundaries keep "area" from matching inside "areaMax"; names the
                    // property lacks stay in the text.
                    expression = expression.replaceAll("\\b" + keyword + "\\b", Property.toString(value));
                }
            }
            return evalExpression(expression);
        } else {
            return false;
        }
    }

    public static String[] getFields(String expression) {
        Set<String> fields = new HashSet<String>();
        if (expression.length() > 0) {
            // Splits on anything other than letters, digits, '_' and '.', so "area > 10 and x<1"
            // yields area, and, x; numbers and true/false are dropped, but words such as "and" are
            // kept.
            for (String key : expression.split("[^A-Za-z0-9_.]")) {
                if (key.length() > 0 && !Property.isNumeric(key) && !"true".equals(key) && !"false".equals(key)) {
                    fields.add(key);
                }
            }
        }
        return fields.toArray(new String[0]);
    }

    public static boolean evalExpression(String expression) {
        if (expression.length() > 0) {
            // Word operators are rewritten first so that '&' and '|' become piece separators in
            // the split below.
            expression = expression.replaceAll(" or ", " || ").replaceAll(" and ", " && ");
            // Separates at characters outside the allowed set, so "25 > 10 && 1 < 0" becomes the
            // pieces "25 > 10 ", "" and " 1 < 0".
            String[] expressions = expression.split("[^A-Za-z0-9-_.><=!+*/ ]");
            int from = 0;
            for (String exp : expressions) {
                exp = trim(exp);
                if (exp.length() > 0 && !exp.equals("true") && !exp.equals("false") && !exp.equals("!true") && !exp.equals("!false")) {
                    // A piece holding one comparison operator gives two parts; the operator is the
                    // text the parts leave between them.
                    String[] parts = exp.split("[><=!]+");
                    String value;
                    if (parts.length == 2) {
                        boolean b = false;
                        // For "25 > 10", parts "25 " and " 10" leave substring(3, 4), i.e. ">".
                        String operator = trim(exp.substring(parts[0].length(), exp.length() - parts[1].length()));
                        parts[0] = trim(parts[0]);
                        parts[1] = trim(parts[1]);
                        boolean isNumeric1 = Property.isNumeric(parts[0]), isNumeric2 = Property.isNumeric(parts[1]),
                                isEquation1 = Property.isEquation(parts[0]), isEquation2 = Property.isEquation(parts[1]);
                        if ((isNumeric1 || isEquation1) && (isNumeric2 || isEquation2)) {
                            double a = isEquation1 ? new DoubleEvaluator().evaluate(parts[0]) : Property.toDouble(parts[0]),
                                    z = isEquation2 ? new DoubleEvaluator().evaluate(parts[1]) : Property.toDouble(parts[1]);
                            // Operator text other than the six listed, for instance "==", leaves b
                            // false.
                            if (operator.equals("=")) {
                                b = a == z;
                            } else if (operator.equals("<")) {
                                b = a < z;
                            } else if (operator.equals(">")) {
                                b = a > z;
                            } else if (operator.equals("<=")) {
                                b = a <= z;
                            } else if (operator.equals(">=")) {
                                b = a >= z;
                            } else if (operator.equals("!=")) {
                                b = a != z;
                            }
                        } else if (!Property.isAlphaNumeric(parts[0]) && !parts[0].contains(" ") || !Property.isAlphaNumeric(parts[1]) && !parts[1].contains(" ")) {
                            return false;
                        } else if (operator.matches("=")) {
                            b = parts[0].equals(parts[1]);
                        } else if (operator.matches("!=")) {
                            b = !parts[0].equals(parts[1]);
                        }
                        value = Boolean.toString(b);
                    } else if (Property.isNumeric(exp)) {
                        // A lone number counts as true unless it is 0.
                        value = Property.toDouble(exp) != 0 ? "true" : "false";
                    } else {
                        // Any other piece makes the whole expression false.
                        return false;
                    }
                    // Only this occurrence is replaced, so a piece that is the start of a later
                    // one ("3 > 1" in "3 > 10") leaves the later one whole.
                    int at = expression.indexOf(exp, from);
                    expression = expression.substring(0, at) + value + expression.substring(at + exp.length());
                    // Moving from past the inserted value keeps each search after the previous
                    // replacement.
                    from = at + value.length();
                }
            }
            // Runs of '&' or '|' are collapsed to "&&" and "||", so "true & false" becomes "true
            // && false" before MVEL evaluates it.
            return (boolean) MVEL.eval(expression.replaceAll("[&]+", "&&").replaceAll("[|]+", "||"));
        } else {
            return false;
        }
    }

    public static String trim(String s) {
        // Strips leading and trailing Character.isWhitespace characters; "  a b " gives "a b", an
        // all-whitespace string gives "", and null or empty input is returned as given.
        if (s != null && s.length() > 0) {
            int length = s.length();
            for (; length > 0 && Character.isWhitespace(s.charAt(length - 1)); length--) ;
            int startOfTrailingWhitespace = length;
            for (length = 0; length < startOfTrailingWhitespace && Character.isWhitespace(s.charAt(length)); length++) ;
            // Returns the same instance when there is nothing to strip.
            return startOfTrailingWhitespace >= s.length() && length <= 0 ? s : s.substring(length, startOfTrailingWhitespace);
        } else {
            return s;
        }
    }
}
