/*
 * Checks runtime helpers against what Kotlin code expects of them. These are arity-checked casts
 * to function types with the error they throw, a read-only array iterator, and equality and text
 * of property references and lambdas.
 */
package runtime

import functions.Function1
import functions.Function2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class RuntimeTest {
    private class Twice : Lambda<String>(1), Function1<Int, String>
    /**
     * Pairing has no Lambda base, so its arity can come only from the Function2 it implements.
     */
    private class Pairing : Function2<Int, Int, Int>

    @Test
    fun castToFunctionChecksTheArity() {
        val pairing = Pairing()
        assertSame(pairing, TypeIntrinsics.castToFunction(pairing, 2))
        assertSame(Twice::class.java, TypeIntrinsics.castToFunction(Twice(), 1)!!.javaClass)
        /**
         * Null passes through as null whatever arity is asked for.
         */
        assertNull(TypeIntrinsics.castToFunction(null, 3))
        val error = assertThrows(ClassCastException::class.java) { TypeIntrinsics.castToFunction(pairing, 1) }
        assertEquals(Pairing::class.java.name + " cannot be cast to kotlin.jvm.functions.Function1", error.message)
        /**
         * The top frame must be in RuntimeTest or one of its nested or lambda classes, which is
         * why the name is cut at '$'. This shows the cast helper's own frames were dropped from
         * the trace.
         */
        assertEquals(RuntimeTest::class.java.name, error.stackTrace[0].className.substringBefore('$'))
        assertThrows(ClassCastException::class.java) { TypeIntrinsics.castToFunction("text", 0) }
    }

    @Test
    fun arrayIteratorWalksTheArrayAndIsReadOnly() {
        val iterator = ArrayIterator(arrayOf("a", "b"))
        assertEquals(listOf("a", "b"), iterator.asSequence().toList())
        assertThrows(NoSuchElementException::class.java) { iterator.next() }
        // After the failed next() the index stays at the array size, 2.
        assertEquals(2, iterator.index)
        assertThrows(UnsupportedOperationException::class.java) { iterator.remove() }
    }

    @Test
    fun propertyReferencesCompareByOwnerNameSignatureAndReceiver() {
        fun ref(name: String, receiver: Any = "r") = PropertyReference0(receiver, String::class.java, name, "get()", 0)
        assertEquals(ref("length"), ref("length"))
        assertEquals(ref("length").hashCode(), ref("length").hashCode())
        assertNotEquals(ref("length"), ref("size"))
        // The same owner, name and signature on another receiver still makes an unequal reference.
        assertNotEquals(ref("length"), ref("length", "other"))
        assertEquals("property length (Kotlin reflection is not available)", ref("length").toString())
    }

    @Test
    fun lambdaToStringNamesItsFunctionType() {
        assertEquals("Function1<java.lang.Integer, java.lang.String>", Twice().toString())
    }
}
