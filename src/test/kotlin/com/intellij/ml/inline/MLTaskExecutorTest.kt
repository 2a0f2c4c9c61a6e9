/*
 * Checks the project's task executor with a configurable task. The task signals when it starts,
 * waits out its work time, always spends its wind-down time even when cancelled, and then sends
 * its name. Tests run tasks concurrently and read each flow to see which task finishes, which one
 * a newer task cancels and which one times out.
 */
package com.intellij.ml.inline

import com.intellij.ml.inline.completion.execution.MLCompletionTask
import com.intellij.ml.inline.completion.execution.MLCompletionTaskExecutor
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The project's task executor: one model call at a time. */
class MLTaskExecutorTest {
  /**
   * The executor is fetched per project, and each test instance opens its own fixture project.
   */
  private val executor = MLCompletionTaskExecutor.getInstance(MLCompletionTestFixture("<caret>").project)

  private class Task(val name: String, val interruptible: Boolean = true, val work: Duration = 0.milliseconds,
                     override val abortTimeout: Duration = 5.seconds, val windDown: Duration = 0.milliseconds) : MLCompletionTask<String> {
    // Completed on entry to execute, so a test can wait until the task is running before it starts
    // a rival.
    val started = CompletableDeferred<Unit>()
    override suspend fun execute(output: SendChannel<String>) {
      started.complete(Unit)
      try {
        delay(work)
      }
      finally {
        // NonCancellable keeps the wind-down delay running after cancellation, so the task takes
        // that long to stop.
        withContext(NonCancellable) { delay(windDown) }
      }
      // Reached only if the work delay was not cancelled, so a cancelled or timed-out task sends
      // nothing and its flow ends empty.
      output.send(name)
    }

    override fun canBeInterruptedByNewerTask() = interruptible
  }

  @Test
  fun `job - a newer task cancels the running one, whose flow ends empty`() = runBlocking {
    val old = Task("old", work = 10.seconds)
    val oldFlow = executor.execute(old)
    val oldResult = async { oldFlow.toList() }
    old.started.await()
    assertEquals(listOf("new"), executor.execute(Task("new")).toList())
    // The timeout bounds the wait, so a cancelled task whose flow never ends fails the test
    // instead of hanging it.
    assertEquals(emptyList<String>(), withTimeout(2.seconds) { oldResult.await() })
  }

  @Test
  fun `a task that may not be interrupted finishes first, and a task past its time limit gives nothing`() = runBlocking {
    val first = Task("first", interruptible = false, work = 200.milliseconds)
    val firstResult = async { executor.execute(first).toList() }
    first.started.await()
    // The uninterruptible first task keeps running, so both flows receive their own names.
    assertEquals(listOf("second"), executor.execute(Task("second")).toList())
    assertEquals(listOf("first"), firstResult.await())

    // One second of work against a 50 ms abort timeout: the flow is expected to end empty.
    assertEquals(emptyList<String>(), executor.execute(Task("slow", work = 1.seconds, abortTimeout = 50.milliseconds)).toList())
  }

  @Test
  fun `a caller cancelled while the running task winds down leaves nothing behind to block later tasks`() = runBlocking {
    val first = Task("first", work = 10.seconds, windDown = 1.seconds)
    // The flow is never collected, yet started is awaited, so the test expects the task to begin
    // anyway.
    executor.execute(first)
    first.started.await()
    val second = launch { executor.execute(Task("second", interruptible = false)) }
    delay(100)
    // The second caller is cancelled during the first task's one-second wind-down. The third task
    // must still finish within three seconds.
    second.cancelAndJoin()
    assertEquals(listOf("third"), withTimeout(3.seconds) { executor.execute(Task("third")).toList() })
  }
}
