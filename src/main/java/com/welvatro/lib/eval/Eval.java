/*
 * Interprets small programs written as JSON arrays: the first element names the operation and the
 * remaining elements are operands, e.g. ["+", 2, ["*", 3, 4]] evaluates to 14. eval returns
 * strings, numbers and booleans unchanged and recurses into array operands. It relies on equals,
 * compare, boolValue and math to coerce mixed types such as numeric strings. Commands it does not
 * recognise are passed to an optional EvalScope. The Context is used only to show toasts.
 * Exceptions raised while evaluating are printed and turn the result into null.
 */
package com.welvatro.lib.eval;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONArray;

public class Eval
{
    public static final String LOG_ID = "Eval";

    private Context mContext;

    private EvalScope mScope;

    /**
     * For each array whose command matches no built-in operation and does not start with "build/",
     * the scope receives the whole array, including the command name at index 0.
     */
    public interface EvalScope {
        Object eval(org.json.JSONArray command);
    }

    public Eval(Context ctx) {
        mContext = ctx;
    }

    public Eval(EvalScope s) {
        mScope = s;
    }

    public Eval(EvalScope s, Context c) {
        mScope = s;
        mContext = c;
    }

    /**
     * These codes select the operation in math(). NOP, or any value not listed, leaves the first
     * operand unchanged apart from its conversion to Long or Double.
     */
    public class MathOp
    {
        public static final int NOP = 0;
        public static final int ADD = 1;
        public static final int SUB = 2;
        public static final int MUL = 3;
        public static final int DIV = 4;
        public static final int MOD = 5;
        public static final int AND = 6;
        public static final int OR = 7;
        public static final int XOR = 8;
    }

    /**
     * Numbers compare by value, so Integer 1, Long 1 and Double 1.0 are all equal. Objects of
     * different non-numeric classes compare by their string forms, so "1" equals 1 and "true"
     * equals Boolean true, but "1.0" does not equal 1. A null o1 throws NullPointerException,
     * which eval turns into null.
     */
    boolean equals(Object o1, Object o2) throws Exception
    {
        if (o1 instanceof Number && o2 instanceof Number) {
            return compare(o1, o2) == 0;
        } else if (o1.getClass().equals(o2.getClass())) {
            return o1.equals(o2);
        } else {
            return o1.toString().equals(o2.toString());
        }
    }

    /**
     * If either operand is a Float or Double, numbers are compared as doubles, otherwise as longs.
     * Two objects of the same class use compareTo, so strings compare lexically and "10" sorts
     * before "9". For a number against a string, the string is parsed as a Double: 10 vs "9.5"
     * becomes compare(10, 9.5), which gives 1. A string that does not parse as a number throws
     * NumberFormatException, and any other mix of types throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    int compare(Object o1, Object o2) throws Exception
    {
        if (o1 instanceof Number && o2 instanceof Number) 
        {
            Number n1 = (Number) o1;
            Number n2 = (Number) o2;

            if (o1 instanceof Float || o1 instanceof Double || o2 instanceof Float || o2 instanceof Double) {
                double d1 = n1.doubleValue();
                double d2 = n2.doubleValue();
                return (d1 == d2 ? 0 : (d1 > d2 ? 1 : -1));
            }
            else {
                long l1 = n1.longValue();
                long l2 = n2.longValue();
                return (l1 == l2 ? 0 : (l1 > l2 ? 1 : -1));
            }
 
        }
        else if (o1.getClass().equals(o2.getClass())) {
            if (o1 instanceof Comparable) {
                Comparable c1 = (Comparable) o1;
                Comparable c2 = (Comparable) o2;
                return c1.compareTo(c2);
            } else {
                if (o1.equals(o2)) return 0;
                throw new ClassCastException();
            }
        }
        else if (o1 instanceof Number && o2 instanceof String) {
            Number n1 = (Number) o1;
            Number n2 = new Double((String)o2);
            return compare(n1, n2);
        }
        else if (o2 instanceof Number && o1 instanceof String) {
            Number n1 = new Double((String)o1);
            Number n2 = (Number) o2;
            return compare(n1, n2);
        }
        else {
            throw new ClassCastException();
        }
    }

    /**
     * The argument is evaluated before its truth is judged. Nonzero numbers and non-empty strings
     * count as true, and any other non-null result counts as true. A null argument, or a
     * subexpression that fails and yields null, counts as false.
     */
    public Boolean boolValue(Object x)
    {
        Boolean b = null;

        if (x != null) {

            // evaluate the expression
            x = eval(x);

            if (x instanceof Boolean) {
                // pass-thru
                b = (Boolean) x;
            } 
            else if (x instanceof Number) {
                Number n = (Number) x;
                b = new Boolean( n.doubleValue() == 0 ? false : true );
            } 
            else if (x instanceof String) {
                String s = (String) x;
                b = new Boolean( s.length() > 0 ? true : false );
            } 
            else {
                b = new Boolean(x != null);
            }

        } else {

            // null object returns false
            b = new Boolean(false);

        }

        return b;
    }

    /**
     * This method first decides between long and double arithmetic and loads both operands, then
     * applies m. Two strings are parsed as Long, falling back to Double, so ("7", "2", DIV) gives
     * 3 and ("7.5", "2", DIV) gives 3.75. For a number paired with a string, the number's type
     * decides how the string is parsed. Operands that match none of the cases are left at 0. Any
     * exception, including integer division by zero, is printed and makes the result null.
     */
    public Number math(int m, Object x, Object y) 
    {
        long l1 = 0;
        long l2 = 0;

        double f1 = 0;
        double f2 = 0;

        boolean is_float = false;

        try {
            if (x.getClass().equals(y.getClass())) {
                if (x instanceof String) {
                    try {
                        l1 = new Long((String)x);
                        l2 = new Long((String)y);
                    } catch (NumberFormatException e) {
                        f1 = new Double((String)x).doubleValue();
                        f2 = new Double((String)y).doubleValue();
                        is_float = true;
                    }
                } 
                else if (x instanceof Float || x instanceof Double) {
                    f1 = ((Number)x).doubleValue();
                    f2 = ((Number)y).doubleValue(); 
                    is_float = true;
                }
                else if (x instanceof Number) {
                    l1 = ((Number)x).longValue();
                    l2 = ((Number)y).longValue();
                }
            }
            else if (x instanceof Number && y instanceof String) 
            {
                if (x instanceof Float || x instanceof Double) {
                    f1 = ((Number)x).doubleValue();
                    f2 = new Double((String)y).doubleValue();
                    is_float = true;
                } 
                else {
                    l1 = ((Number)x).longValue();
                    l2 = new Long((String)y);
                }
            } 
            else if (y instanceof Number && x instanceof String)  
            {
                if (y instanceof Float || y instanceof Double) {
                    f2 = ((Number)y).doubleValue();
                    f1 = new Double((String)x).doubleValue();
                    is_float = true;
                } 
                else {
                    l2 = ((Number)y).longValue();
                    l1 = new Long((String)x);
                }
            }
            else if (x instanceof Number && y instanceof Number) {
                // An Integer paired with a Long differs in class, so that pair is handled here as
                // two longs.
                if (x instanceof Float || x instanceof Double || y instanceof Float || y instanceof Double) {
                    f1 = ((Number)x).doubleValue();
                    f2 = ((Number)y).doubleValue();
                    is_float = true;
                } 
                else {
                    l1 = ((Number)x).longValue();
                    l2 = ((Number)y).longValue();
                }
            }

            if (is_float) {
                switch (m) {
                case MathOp.ADD: f1 += f2; break;
                case MathOp.SUB: f1 -= f2; break;
                case MathOp.MUL: f1 *= f2; break;
                case MathOp.DIV: f1 /= f2; break;
                case MathOp.MOD: f1 %= f2; break;
                // Bitwise operations on floating operands first truncate both toward zero and then
                // return a Long, e.g. 6.9 & 3.2 becomes 6 & 3, which gives 2.
                case MathOp.AND: l1 = (long)f1; l2 = (long)f2; is_float = false; l1 &= l2; break;
                case MathOp.OR:  l1 = (long)f1; l2 = (long)f2; is_float = false; l1 |= l2; break;
                case MathOp.XOR: l1 = (long)f1; l2 = (long)f2; is_float = false; l1 ^= l2; break;
                default: break;
                }
            } else {
                switch (m) {
                case MathOp.ADD: l1 += l2; break;
                case MathOp.SUB: l1 -= l2; break;
                case MathOp.MUL: l1 *= l2; break;
                case MathOp.DIV: l1 /= l2; break;
                case MathOp.MOD: l1 %= l2; break;
                case MathOp.AND: l1 &= l2; break;
                case MathOp.OR:  l1 |= l2; break;
                case MathOp.XOR: l1 ^= l2; break;
                default: break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // is_float is cleared by the bitwise cases, so a result is a Double only for floating
        // arithmetic and a Long in every other case.
        return (is_float ? (Number) new Double(f1) : new Long(l1));
    }

    /**
     * Only String, Number, Boolean and JSONArray values produce a result. Any other value,
     * including null, returns null. For an array, the command is read with optString(0), and an
     * array without a first element gives an empty command that only the scope may handle.
     */
    public Object eval(Object act)
    {
        try 
        {
            if (act instanceof String ||
                act instanceof Number ||
                act instanceof Boolean) 
            {
                return act;
            }
            else if (act instanceof JSONArray) 
            {
                JSONArray a = (JSONArray) act;

                int len = a.length();

                Object o1;
                Object o2;

                String cmd = a.optString(0);
                if (cmd.equals("exec")) {
                    // The elements are evaluated in order only for their effects, their results
                    // are discarded, and the call always reports true.
                    for (int i = 1; i < len; i++) {
                        eval(a.opt(i));
                    }

                    return new Boolean(true);
                }
                else if (cmd.equals("true")) {
                    return new Boolean(true);
                }
                else if (cmd.equals("false")) {
                    return new Boolean(false);
                }
                else if (cmd.equals("==")) {
                    // Binary commands read operands 1 and 2 and ignore any further elements. A
                    // missing operand comes back from opt as null, which makes the comparison
                    // throw, so the command yields null.
                    o1 = eval(a.opt(1));
                    o2 = eval(a.opt(2));
                    return new Boolean(equals(o1, o2));
                }
                else if (cmd.equals("!==")) {
                    o1 = eval(a.opt(1));
                    o2 = eval(a.opt(2));
                    return new Boolean(!equals(o1, o2));
                }
                else if (cmd.equals("<")) {
                    o1 = eval(a.opt(1));
                    o2 = eval(a.opt(2));
                    return new Boolean(compare(o1, o2) < 0);
                }
                else if (cmd.equals("<=")) {
                    o1 = eval(a.opt(1));
                    o2 = eval(a.opt(2));
                    return new Boolean(compare(o1, o2) <= 0);
                }
                else if (cmd.equals(">")) {
                    o1 = eval(a.opt(1));
                    o2 = eval(a.opt(2));
                    int x = compare(o1, o2);
                    Log.i(LOG_ID, ">: "+x);
                    Log.i(LOG_ID, ">: "+o1+", "+o2);
                    return new Boolean(compare(o1, o2) > 0);
                }
                else if (cmd.equals(">=")) {
                    o1 = eval(a.opt(1));
                    o2 = eval(a.opt(2));
                    return new Boolean(compare(o1, o2) >= 0);
                }
                else if (cmd.equals("if")) {
                    // When the condition is false and there is no else operand, opt(3) is null and
                    // the result is null.
                    Boolean bo = boolValue(a.opt(1));
                    return (bo.booleanValue() ? eval(a.opt(2)) : eval(a.opt(3)));
                }
                else if (cmd.equals("not") || cmd.equals("!")) {
                    Boolean bo = boolValue(a.opt(1));
                    return new Boolean(!bo.booleanValue());
                }
                else if (cmd.equals("and") || cmd.equals("&&")) {
                    // Evaluation stops at the first false operand, so later operands are never
                    // run. An "and" with no operands is true.
                    for (int i = 1; i < len; i++) {
                        Boolean bo = boolValue(a.opt(i));
                        if (!bo.booleanValue())
                            return new Boolean(false);
                    }

                    return new Boolean(true);
                }
                else if (cmd.equals("or") || cmd.equals("||")) {
                    // Evaluation stops at the first true operand. An "or" with no operands is
                    // false.
                    for (int i = 1; i < len; i++) {
                        Boolean bo = boolValue(a.opt(i));
                        if (bo.booleanValue())
                            return new Boolean(true);
                    }

                    return new Boolean(false);
                }
                else if (cmd.equals("xor")) {
                    // Every operand is evaluated, and the result is true when an odd number of
                    // them are true.
                    boolean bb = false;
                    for (int i = 1; i < len; i++) {
                        Boolean bo = boolValue(a.opt(i));
                        bb ^= bo.booleanValue();
                    }

                    return new Boolean(bb);
                }
                else if (cmd.equals("+")) {
                    o1 = eval(a.opt(1));
                    o2 = eval(a.opt(2));
                    return math(MathOp.ADD, o1, o2);
                }
                else if (cmd.equals("-")) {
                    o1 = eval(a.opt(1));
                    o2 = eval(a.opt(2));
                    return math(MathOp.SUB, o1, o2);
                }
                else if (cmd.equals("*")) {
                    o1 = eval(a.opt(1));
                    o2 = eval(a.opt(2));
                    return math(MathOp.MUL, o1, o2);
                }
                else if (cmd.equals("/")) {
                    o1 = eval(a.opt(1));
                    o2 = eval(a.opt(2));
                    return math(MathOp.DIV, o1, o2);
                }
                else if (cmd.equals("%")) {
                    o1 = eval(a.opt(1));
                    o2 = eval(a.opt(2));
                    return math(MathOp.MOD, o1, o2);
                }
                else if (cmd.equals("^")) {
                    o1 = eval(a.opt(1));
                    o2 = eval(a.opt(2));
                    return math(MathOp.XOR, o1, o2);
                }
                else if (cmd.equals("&")) {
                    o1 = eval(a.opt(1));
                    o2 = eval(a.opt(2));
                    return math(MathOp.AND, o1, o2);
                }
                else if (cmd.equals("|")) {
                    o1 = eval(a.opt(1));
                    o2 = eval(a.opt(2));
                    return math(MathOp.OR, o1, o2);
                }
                else if (cmd.equals("int")) {
                    o1 = eval(a.opt(1));

                    Log.i(LOG_ID, "int: "+o1);
                    // A string must parse as a whole Long, so "3.5" throws and the command yields
                    // null. Numbers are truncated toward zero, so 3.9 gives 3. Any other value
                    // gives 0.
                    if (o1 instanceof String) {
                        Log.i(LOG_ID, "int: "+o1+" --> "+(new Long((String)o1).toString()));
                        return new Long((String)o1);
                    }
                    else if (o1 instanceof Number) {
                        Number n = (Number) o1;
                        return new Long(n.longValue());
                    }

                    return new Long(0L);
                }
                else if (cmd.equals("join")) {
                    // Index 1 is the separator and the items start at index 2, e.g. ["join", "-",
                    // "a", 1, ["+", 1, 1]] gives "a-1-2". The separator is appended before an item
                    // is evaluated, so an item that fails or is null leaves an empty slot, as in
                    // "a--2". An array with no items returns "".
                    o1 = String.valueOf("");
                    String s = "";

                    int index = 2;
                    String sep = a.optString(1);

                    for (int i = index; i < a.length(); i++) {
                        try {
                            if (i > index) {
                                o1 = s+sep; 
                                s = (String) o1;
                            }

                            o1 = s+eval(a.get(i)).toString();  
                            s = (String) o1;
                        }
                        catch (Exception x) {
                            // join whatever values we can. not-found values are allowed
                        }
                    }

                    return o1;
                }
                else if (cmd.equals("toast")) {
                    // A missing operand makes toString throw, and the command then yields null
                    // instead of true. Toast.show needs a thread with a Looper, so a caller that
                    // supplies a Context runs eval on such a thread.
                    String t = eval(a.opt(1)).toString();

                    if (mContext != null) {
                        Log.i(LOG_ID, "toast: "+t);
                        Toast.makeText(mContext, t, Toast.LENGTH_LONG).show();
                    } else {
                        Log.i(LOG_ID, "!toast: "+t);
                    }

                    return new Boolean(true);
                }
                else if (cmd.startsWith("build/")) {
                    // Each of these returns the matching field of android.os.Build. An unknown
                    // "build/" name returns null and is not passed to the scope.
                    if (cmd.equals("build/version/release")) {
                        return Build.VERSION.RELEASE;
                    }
                    else if (cmd.equals("build/version/incremental")) {
                        return Build.VERSION.INCREMENTAL;
                    }
                    else if (cmd.equals("build/device")) {
                        return Build.DEVICE;
                    }
                    else if (cmd.equals("build/display")) {
                        return Build.DISPLAY;
                    }
                    else if (cmd.equals("build/fingerprint")) {
                        return Build.FINGERPRINT;
                    }
                    else if (cmd.equals("build/hardware")) {
                        return Build.HARDWARE;
                    }
                    else if (cmd.equals("build/id")) {
                        return Build.ID;
                    }
                    else if (cmd.equals("build/manufacturer")) {
                        return Build.MANUFACTURER;
                    }
                    else if (cmd.equals("build/model")) {
                        return Build.MODEL;
                    }
                    else if (cmd.equals("build/product")) {
                        return Build.PRODUCT;
                    }
                    else if (cmd.equals("build/serial")) {
                        return Build.SERIAL;
                    }
                }
                else if (mScope != null) {
                    return mScope.eval(a);
                }
            }
        } 
        catch (Exception x) {
            x.printStackTrace();
        }

        return null;
    }
}
