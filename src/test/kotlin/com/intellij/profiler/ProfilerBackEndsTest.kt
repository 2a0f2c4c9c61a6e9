/*
 * Tests the profiler's back ends inside a launched host with a temporary project. They cover
 * parsing a DTrace full dump into per-thread call trees, building the dtrace command, the DTrace
 * settings page, the kernel-variable check with its registry switch and action, extracting the
 * async-profiler agent, and error explanation. Tests that change shared state put it back
 * afterwards: settings, the registry flag and a system property.
 */
package com.intellij.profiler

import com.intellij.launcher.Host
import com.intellij.openapi.util.registry.Registry
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.dtrace.DTraceConfigurable
import com.intellij.profiler.dtrace.FullDumpParser
import com.intellij.profiler.dtrace.cpuProfilerScript
import com.intellij.profiler.dtrace.defaultDTraceSettings
import com.intellij.profiler.linux.AllVariablesAreOK
import com.intellij.profiler.linux.CannotRead
import com.intellij.profiler.linux.HasInvalidVariables
import com.intellij.profiler.linux.KernelVariable
import com.intellij.profiler.linux.OK
import com.intellij.profiler.linux.WrongValue
import com.intellij.profiler.linux.checkKernelVariables
import com.intellij.profiler.model.NativeCall
import com.intellij.profiler.model.NativeThread
import com.intellij.profiler.ultimate.async.extractor.AsyncProfilerExtractor
import com.intellij.profiler.ultimate.async.extractor.AsyncProfilerLibrary
import com.intellij.profiler.model.allNodesIterable
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

/** What back ends use: the DTrace script, settings page and dump parser, the kernel-variable check, async-profiler's binaries. */
class ProfilerBackEndsTest {
  /**
   * JUnit Jupiter creates a new instance for each test method by default, so each test opens its
   * own temporary project.
   */
  private val project = Host.openProject(Files.createTempDirectory("profiler-back-ends"))

  @Test
  fun `dtrace job - a full dump's sections build separate trees per thread, leaf frames last`() {
    // Threads are keyed by the thread line of a sample with an empty name. A frame that
    // NativeCall.read cannot parse falls back to a NativeCall built from the raw text.
    val parser = FullDumpParser<BaseCallStackElement>({ NativeThread("", it) }, { NativeCall.read(it) ?: NativeCall("", it) })
    """
      DTrace attached
      <aggregated-data-tag>CPU Samples</data-start>

        12
                    libc.dylib`read+0x8
                    app`main+0x20
                    5
        12
                    app`main+0x20
                    2
      <aggregated-data-tag></data-end>
      <aggregated-data-tag>IO Read</data-start>
        13
                    app`load+0x4
                    4096
      <aggregated-data-tag></data-end>
    """.trimIndent().lines().forEach(parser::consumeLine)
    // Under CPU Samples, thread 12 appears twice: read+0x8 over main with 5 samples, and main
    // alone with 2.
    val builders = parser.getChartBuilders()
    // A section absent from the dump still gets a builder, just an empty one.
    assertTrue(builders.getValue("IO Write").isEmpty)
    val cpu = builders.getValue("CPU Samples").buildCallTree().getValue(NativeThread("", "12"))
    // The two stacks of thread 12 merge at main, since dump frames run leaf first. main becomes
    // the root with 5 + 2 = 7, and read sits beneath it with 5, in that iteration order.
    assertEquals(listOf("app`main+0x20" to 7L, "libc.dylib`read+0x8" to 5L),
                 cpu.allNodesIterable().mapNotNull { it.data }.map { it.call.fullName() to it.value })
    // The IO Read stack has one root frame, carrying the value 4096.
    assertEquals(4096L, builders.getValue("IO Read").buildCallTree().getValue(NativeThread("", "13")).children.single().data!!.value)
    // The library ends at the backtick and the last :: splits off the function, so the namespaced
    // class ns::Cls stays whole.
    assertEquals(NativeCall("app", "ns::Cls", "run"), NativeCall.read("app`ns::Cls::run"))

    // The command attaches dtrace quietly to pid 42 and passes the probe script last. The probe
    // samples at the shared settings' frequency, 997.
    val cmd = defaultDTraceSettings.also { it.executablePath = "/usr/sbin/dtrace" }.cpuProfilerScript().generateFullCmd(42)
    assertEquals(listOf("/usr/sbin/dtrace", "-q", "-p", "42", "-n"), cmd.take(5))
    assertTrue(cmd.last().contains("profile-997/pid == \$target/"))
  }

  @Test
  fun `dtrace settings page applies path, frequency and arguments to the shared settings`() {
    // reset loads the shared settings into the page, so it starts unmodified. The private
    // frequency field is then reached by reflection to edit it as a user would.
    val page = Host.configurable(project, DTraceConfigurable.ID)
    page.createComponent()
    page.reset()
    assertFalse(page.isModified())
    val frequency = (page.javaClass.getDeclaredField("frequency").apply { isAccessible = true }.get(page) as com.intellij.ui.components.fields.IntegerField)
    frequency.value = 99
    assertTrue(page.isModified())
    page.apply()
    assertEquals(99, defaultDTraceSettings.samplingFrequency)
    // Puts the shared frequency back to 997, which the dtrace command check expects in its probe
    // name.
    defaultDTraceSettings.samplingFrequency = 997
  }

  @Test
  fun `kernel variable job - each variable is read and checked, and the registry flag can turn the check off`() {
    // Two temp files hold a good and a bad value, and a missing path covers the unreadable case.
    // Each variable accepts only 1.
    val ok = Files.createTempFile("var", "").also { Files.writeString(it, "1\n") }
    val wrong = Files.createTempFile("var", "").also { Files.writeString(it, "2\n") }
    fun variable(path: String) = KernelVariable(path, "1") { it == "1" }
    val variables = listOf(variable(ok.toString()), variable(wrong.toString()), variable("/no/such/file"))
    // One bad variable makes the whole result HasInvalidVariables, with a verdict per variable.
    // The reported wrong value is 2, without its newline.
    val result = checkKernelVariables(variables) as HasInvalidVariables
    assertEquals(OK, result.result.getValue(variables[0]))
    assertEquals("2", (result.result.getValue(variables[1]) as WrongValue).actualValue)
    assertTrue(result.result.getValue(variables[2]) is CannotRead)
    // The good variable alone gives AllVariablesAreOK.
    assertEquals(AllVariablesAreOK, checkKernelVariables(variables.take(1)))

    // With the flag off, the check reports all OK even for bad variables. finally turns it back on
    // so other tests still validate.
    Registry.get("linux.kernel.variables.validate.every.time").setValue(false)
    try {
      assertEquals(AllVariablesAreOK, checkKernelVariables(variables))
    }
    finally {
      Registry.get("linux.kernel.variables.validate.every.time").setValue(true)
    }
    // Running the action through the host ends in a balloon notification of the ProfilerBalloon
    // group.
    Host.runAction("Profiler.CheckKernelVariables", Host.dataContext(project, null))
    assertTrue(Host.notifications.last().groupId == "ProfilerBalloon")
  }

  @Test
  fun `async-profiler job - the agent library is extracted from the library's jar once, and a system property overrides it`() {
    // Skipped, not failed, where the async-profiler library is not available locally.
    assumeTrue(AsyncProfilerExtractor.isAvailableLocally(AsyncProfilerLibrary.ASYNC_PROFILER))
    val path = AsyncProfilerExtractor.getNativeAgentPath()
    // The extracted agent file must exceed 100 000 bytes.
    assertTrue(File(path).length() > 100_000)
    // A second call returns the same path.
    assertEquals(path, AsyncProfilerExtractor.getNativeAgentPath())
    assertTrue(AsyncProfilerExtractor.asyncProfilerInstance!!.version.isNotEmpty())

    // The system property overrides the extracted path. Clearing it in finally keeps it from
    // reaching other tests.
    System.setProperty("idea.async.profiler.agent.path", "/opt/agent.so")
    try {
      assertEquals("/opt/agent.so", AsyncProfilerExtractor.getNativeAgentPath())
    }
    finally {
      System.clearProperty("idea.async.profiler.agent.path")
    }
  }

  @Test
  fun `an error is explained by the prefix, the error's class and its message`() {
    // explain joins the prefix, a colon and the exception's toString, which is the class name
    // followed by the message.
    assertEquals("Cannot save: java.io.IOException: disk full", java.io.IOException("disk full").explain("Cannot save"))
  }
}
