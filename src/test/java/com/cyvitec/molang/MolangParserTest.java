/*
 * Evaluates Molang expressions with MolangParser against MolangContext variables. It checks lookup
 * through a parent context, shadowing, unknown names and reuse of one parser with different
 * contexts. It also checks operator precedence, associativity, the ternary operator, math
 * functions, and the inputs that must throw MolangException.
 */
package com.cyvitec.molang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cyvitec.molang.MolangParser.MolangException;
import org.junit.jupiter.api.Test;

/** Job 32: MolangParser.eval over MolangContext variables. */
class MolangParserTest {

    private static double eval(String expr, MolangContext ctx) { return MolangParser.eval(expr, ctx); }

    @Test
    void variablesFromTheContextAndItsParent() {
        MolangContext parent = new MolangContext();
        parent.set("variable.speed", 4);
        parent.set("query.anim_time", 0);
        // A child context looks up names it lacks in the parent passed here.
        MolangContext child = new MolangContext(parent);
        child.set("variable.scale", 0.5);
        // 4 * 0.5 * 2 is 4, and math.sin(0) adds 0, so the result is 4.
        assertEquals(4.0, eval("variable.speed * variable.scale * 2 + math.sin(query.anim_time)", child), 1e-9);
        child.set("variable.speed", 10);
        assertEquals(10.0, eval("variable.speed", child), "a local value shadows the parent's");
        // Both an unknown dotted variable and a bare unknown name read as 0.
        assertEquals(0.0, eval("variable.unknown + nothing", child), "unknown variables read as 0");

        // The expression is parsed once, then evaluated against two contexts: 4 + 1 = 5 for the
        // parent, and 10 + 1 = 11 for the child's shadowing value.
        MolangParser p = new MolangParser("variable.speed + 1");
        assertEquals(5.0, p.evaluate(parent));
        assertEquals(11.0, p.evaluate(child), "one parser evaluated again against another context");
    }

    @Test
    void precedenceAssociativityAndTernary() {
        MolangContext ctx = new MolangContext();
        ctx.set("variable.x", 2);
        assertEquals(14.0, eval("2 + 3 * 4", ctx));
        assertEquals(20.0, eval("(2 + 3) * 4", ctx));
        // Subtraction and division group to the left, so this is (10 - 4) - 3 = 3, not 9, and 12 /
        // 3 / 2 is 2.
        assertEquals(3.0, eval("10 - 4 - 3", ctx));
        assertEquals(2.0, eval("12 / 3 / 2", ctx));
        // Unary minus binds tighter than *, and % ranks with it: -6 + 2 = -4.
        assertEquals(-4.0, eval("-2 * 3 + 10 % 4", ctx));
        assertEquals(1.0, eval("1 + 1 == variable.x", ctx));
        // Comparisons give 1 or 0 and group to the left: 3 > 2 is 1, and 1 > 1 is 0.
        assertEquals(0.0, eval("3 > 2 > 1", ctx));
        assertEquals(10.0, eval("variable.x >= 2 ? 10 : 20", ctx));
        assertEquals(20.0, eval("variable.x < 2 ? 10 : 20", ctx));
        // The ternary groups to the right, as 0 ? 1 : (0 ? 2 : 3), which gives 3.
        assertEquals(3.0, eval("0 ? 1 : 0 ? 2 : 3", ctx));
        // min(7.5, 9) is 7.5 and max(1, 7.5) is 7.5. The leading-dot number .5 then gives 7.
        assertEquals(7.0, eval("math.max(1, math.min(7.5, 9)) - .5", ctx));
        // The result is 0 + (10 - 0) * 0.25 = 2.5.
        assertEquals(2.5, eval("math.lerp(0, 10, 0.25)", ctx));
        assertEquals(10.0, eval("math.clamp(15, 0, 10)", ctx));
        assertEquals(Math.PI, eval("math.pi()", ctx));
    }

    @Test
    void badExpressionsThrow() {
        MolangContext ctx = new MolangContext();
        // These cover, in turn: division and modulo by zero, two numbers in a row, an unclosed
        // parenthesis, a single =, an unknown character, an unknown function, a wrong argument
        // count and a trailing operator.
        for (String bad : new String[] {"1 / 0", "5 % 0", "1 2", "(1 + 2", "1 = 2", "2 $ 3", "math.nope(1)", "math.sin(1, 2)", "1 +"}) {
            assertThrows(MolangException.class, () -> eval(bad, ctx), bad);
        }
    }
}
