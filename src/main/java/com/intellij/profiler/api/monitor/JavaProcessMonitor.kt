/*
 * Attaches to a JVM by process id, finds or starts its local JMX agent, and exposes MXBean proxies
 * for OS, memory, threads and HotSpot diagnostics. For the current process no attachment is made
 * and the beans come from this JVM. The connection is made on a single-thread executor and waited
 * for up to seven seconds; on failure the VM is detached and the error rethrown. close() removes
 * the listener, detaches and closes the connector.
 */
package com.intellij.profiler.api.monitor

import com.intellij.execution.process.OSProcessUtil
import com.intellij.util.ConcurrencyUtil
import com.sun.management.HotSpotDiagnosticMXBean
import com.sun.management.OperatingSystemMXBean
import com.sun.tools.attach.VirtualMachine
import java.io.IOException
import java.lang.management.ManagementFactory
import java.lang.management.MemoryMXBean
import java.lang.management.PlatformManagedObject
import java.lang.management.ThreadMXBean
import java.lang.module.FindException
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.management.NotificationListener
import javax.management.remote.JMXConnector
import javax.management.remote.JMXConnectorFactory
import javax.management.remote.JMXServiceURL

class JavaProcessMonitor private constructor(val pid: Int) : AutoCloseable {
  companion object {
    const val CONNECTOR_ADDRESS = "com.sun.management.jmxremote.localConnectorAddress"

    @JvmStatic
    fun connect(pid: Int): JavaProcessMonitor {
      try {
        // Any ExecutionException from the constructor's wait is unwrapped here; a timeout escapes
        // as-is.
        return JavaProcessMonitor(pid)
      }
      catch (e: ExecutionException) {
        // Unwrap the failure raised while connecting on the executor thread
        throw e.cause ?: e
      }
    }

    @JvmStatic
    fun <T> connect(pid: Int, block: (JavaProcessMonitor) -> T): T = connect(pid).use(block)

    @JvmStatic
    @Throws(IOException::class, FindException::class)
    fun dumpHeap(pid: Int, filePath: String) {
      // The connection is closed by use once the dump returns or throws.
      connect(pid) { connection ->
        connection.diagnosticBean.dumpHeap(filePath, true)
      }
    }

    fun isLocal(inetAddress: InetAddress): Boolean {
      // Returns true for wildcard and loopback addresses, or when some network interface on this
      // machine owns the address.
      return inetAddress.isAnyLocalAddress || inetAddress.isLoopbackAddress ||
             NetworkInterface.getByInetAddress(inetAddress) != null
    }
  }

  /**
   * Thrown when the JMX address of the target process is not local.
   */
  class NonLocalAddressException(addr: String)
    : IOException("Unable to connect to remote process: JMX address is external: $addr")

  private val executor: ThreadPoolExecutor = ConcurrencyUtil.newSingleThreadExecutor("JavaProcessMonitor-$pid")
  private val vm: VirtualMachine?
  private val connector: JMXConnector?

  private var notificationListener: NotificationListener? = null

  init {
    // A JVM attaching to itself is skipped; connector stays null, so getMXBean falls back to local
    // beans.
    if (pid == OSProcessUtil.getCurrentProcessId()) {
      vm = null
      connector = null
    }
    else {
      val virtualMachine = VirtualMachine.attach(pid.toString())
      vm = virtualMachine
      val f = executor.submit(Callable {
        // The agent's connector address is reused if published, otherwise the local management
        // agent is started to get one.
        val address = virtualMachine.agentProperties.getProperty(CONNECTOR_ADDRESS)
                      ?: virtualMachine.startLocalManagementAgent()
        val serviceURL = JMXServiceURL(address)
        val host = serviceURL.host
        val inetAddress = InetAddress.getByName(host)
        // Resolving the host from the service URL lets a remote JMX endpoint be rejected before
        // connecting.
        if (!isLocal(inetAddress)) {
          throw NonLocalAddressException(host)
        }
        JMXConnectorFactory.connect(serviceURL).also {
          notificationListener?.let { listener -> it.addConnectionNotificationListener(listener, null, null) }
        }
      })
      connector = try {
        // Waits at most seven seconds; a timeout or connection error lands in the catch below.
        f.get(7, TimeUnit.SECONDS)
      }
      catch (e: Throwable) {
        runCatching { virtualMachine.detach() }
        throw e
      }
      finally {
        // Runs on success too: the executor serves this one task and is shut down.
        f.cancel(true)
        executor.shutdown()
      }
    }
  }

  fun addNotificationListener(notificationListener: NotificationListener) {
    this.connector?.addConnectionNotificationListener(notificationListener, null, null)
    // Kept so close() can unregister it.
    this.notificationListener = notificationListener
  }

  /**
   * Each bean is looked up on first access and then reused.
   */
  val osBean: OperatingSystemMXBean by lazy { getMXBean("java.lang:type=OperatingSystem", OperatingSystemMXBean::class.java) }
  val memoryBean: MemoryMXBean by lazy { getMXBean("java.lang:type=Memory", MemoryMXBean::class.java) }
  val threadBean: ThreadMXBean by lazy { getMXBean("java.lang:type=Threading", ThreadMXBean::class.java) }
  val diagnosticBean: HotSpotDiagnosticMXBean by lazy {
    getMXBean("com.sun.management:type=HotSpotDiagnostic", HotSpotDiagnosticMXBean::class.java)
  }

  private fun <T : PlatformManagedObject> getMXBean(beanName: String, beanInterface: Class<T>): T {
    if (connector != null) {
      val server = connector.mBeanServerConnection
      if (server != null) {
        val proxy: T? = ManagementFactory.newPlatformMXBeanProxy(server, beanName, beanInterface)
        if (proxy != null) {
          return proxy
        }
      }
    }
    // Used when there is no connector or the remote server gives no proxy, so values then describe
    // this JVM.
    return ManagementFactory.getPlatformMXBean(beanInterface)
  }

  override fun close() {
    try {
      if (notificationListener != null) {
        connector?.removeConnectionNotificationListener(notificationListener)
      }
      vm?.detach()
      connector?.close()
    }
    catch (_: Exception) {
    }
  }
}
