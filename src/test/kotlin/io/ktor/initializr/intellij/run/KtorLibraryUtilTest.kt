/*
 * Tests Ktor main-class detection over hand-built UAST trees. SampleProject gives a module with
 * the Ktor library unless ktor = false, and UFile.build adds a file to that module. Each call is
 * linked to its target through a resolved lambda, so getKtorMainClasses can follow a main into the
 * helpers it calls.
 */
package io.ktor.initializr.intellij.run

import com.intellij.psi.PsiModifier
import example.SampleProject
import example.body
import example.str
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UFile
import org.jetbrains.uast.UMethod
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue

class KtorLibraryUtilTest {
    /**
     * A receiverless embeddedServer call with one string argument, the call the detection looks
     * for.
     */
    private fun embeddedServer() = UCallExpression("embeddedServer", null, listOf(str("Netty")))

    @Test
    fun `the main class is the facade of a top-level main that starts the server through a helper`() {
        // An anonymous object lets the file's declaration list refer to the helper field declared
        // before it.
        val sample = object : SampleProject() {
            val helper = UMethod("startServer", body = body(embeddedServer()))
            val file = UFile.build(module, "com.example", "Main.kt", listOf(
                UMethod("main", body = body(UCallExpression("startServer", null, resolved = { helper.javaPsi }))),
                helper
            ))
        }
        // Top-level functions of Main.kt belong to the facade class MainKt. A module without the
        // library yields no classes.
        assertEquals(listOf("com.example.MainKt"), getKtorMainClasses(sample.module, emptyList()))
        assertEquals(emptyList(), getKtorMainClasses(SampleProject(ktor = false).module, emptyList()))
    }

    @Test
    fun `a helper that calls itself is followed once`() {
        val sample = object : SampleProject() {
            // by lazy lets the helper's body refer to the helper itself. The self-call comes
            // before embeddedServer, so detection must not loop and must still reach the second
            // statement.
            val helper: UMethod by lazy { UMethod("startServer", body = body(UCallExpression("startServer", null, resolved = { helper.javaPsi }), embeddedServer())) }
            val file = UFile.build(module, "com.example", "Main.kt", listOf(
                UMethod("main", body = body(UCallExpression("startServer", null, resolved = { helper.javaPsi }))),
                helper
            ))
        }
        assertEquals(listOf("com.example.MainKt"), getKtorMainClasses(sample.module, emptyList()))
    }

    @Test
    fun `a class whose main starts the server is a Ktor application and its own main class candidate`() {
        val sample = object : SampleProject() {
            val app = UClass("App", listOf(UMethod("main", body = body(embeddedServer()))))
            val plain = UClass("Plain", listOf(UMethod("main", body = body(UCallExpression("println", null)))))
            val file = UFile.build(module, "com.example", "App.kt", listOf(app, plain))
        }
        // Only App's main gets the static modifier; Plain's main stays an instance method.
        sample.app.methods.single().javaPsi.modifiers += PsiModifier.STATIC
        val app = sample.app.javaPsi
        assertTrue(isKtorApplication(app))
        assertFalse(isKtorApplication(sample.plain.javaPsi))
        // Plain's main only prints, yet its candidate is the very PSI object of App from the same
        // file.
        assertSame(app, findMainClassCandidate(sample.plain.javaPsi))
    }
}
