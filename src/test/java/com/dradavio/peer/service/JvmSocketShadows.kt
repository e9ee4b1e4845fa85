/*
 * Lets code that binds sockets to a Network run on a desktop JVM. Sockets come unconnected from
 * ChannelSockets, so each is backed by a SocketChannel. fromSocket duplicates the channel's
 * descriptor into a fresh channel. ShadowSocketPfd keeps, per ParcelFileDescriptor object, the raw
 * fd it stands for in fds and the duplicate channel behind it in dups. close and detachFd drop
 * those entries, and openDups lets a test count duplicates not yet released.
 */
package com.dradavio.peer.service

import android.net.Network
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.InetAddress
import java.net.Socket
import java.nio.channels.SocketChannel
import java.util.Collections
import java.util.IdentityHashMap
import javax.net.SocketFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.util.ReflectionHelpers

/*
 * What NetworkPaths.Binder asks of Android that the JVM under Robolectric lacks: Network.getAllByName
 * (libcore's InetAddress.getAllByNameOnNet), ParcelFileDescriptor.fromSocket (Socket.getFileDescriptor$)
 * and adoptFd/detachFd on raw fds (libcore's fd owner ids). These shadows do them with JDK calls on
 * loopback: sockets come from SocketChannels so their fd is known, and dup() and fromSocket (which on
 * Android also dups) are a real dup2 that close() closes again.
 * Needs the surefire argLine's --add-opens java.base/sun.nio.ch and java.base/java.io.
 */

@Implements(Network::class)
class ShadowJvmNetwork : ShadowNetwork() {
    @Implementation
    protected fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

    @Implementation
    override fun getSocketFactory(): SocketFactory = ChannelSockets
}

/**
 * Only the no-argument form works, so no socket is connected at creation; the connecting forms
 * throw.
 */
private object ChannelSockets : SocketFactory() {
    /**
     * A Socket taken from a channel has its channel set, which fromSocket needs in order to read
     * the fd.
     */
    override fun createSocket(): Socket = SocketChannel.open().socket()
    override fun createSocket(h: String, p: Int) = throw UnsupportedOperationException()
    override fun createSocket(h: String, p: Int, a: InetAddress, lp: Int) = throw UnsupportedOperationException()
    override fun createSocket(a: InetAddress, p: Int) = throw UnsupportedOperationException()
    override fun createSocket(a: InetAddress, p: Int, la: InetAddress, lp: Int) = throw UnsupportedOperationException()
}

@Implements(ParcelFileDescriptor::class)
class ShadowSocketPfd : ShadowParcelFileDescriptor() {
    /**
     * The real ParcelFileDescriptor behind this shadow. The maps below key on it by identity.
     */
    @RealObject private lateinit var pfd: ParcelFileDescriptor

    @Implementation
    override fun dup(): ParcelFileDescriptor = fds[pfd]?.let { dupOf(it) } ?: super.dup()

    @Implementation
    override fun close() {
        // Tracking is dropped first. If this pfd came from dupOf, its channel is then closed,
        // which closes the duplicated fd.
        fds.remove(pfd)
        dups.remove(pfd)?.close()
        super.close()
    }

    @Implementation
    protected fun detachFd(): Int {
        // The real object's mGuard is closed by reflection so it does not later warn that the
        // descriptor was never closed.
        ReflectionHelpers.callInstanceMethod<Any>(ReflectionHelpers.getField<Any>(pfd, "mGuard"), "close")
        // Ownership of the fd passes to the caller. The duplicate channel is forgotten without
        // being closed, and it stays in keep. A pfd not made by these shadows fails with an error.
        dups.remove(pfd)
        return fds.remove(pfd) ?: error("not a socket fd")
    }

    @Implementation
    override fun getFileDescriptor(): FileDescriptor = fds[pfd]?.let { fdObject(it) } ?: super.getFileDescriptor()

    companion object {
        // Synchronized identity maps, so calls from different threads see one state.
        private val fds = Collections.synchronizedMap(IdentityHashMap<ParcelFileDescriptor, Int>())
        // Keeps a reference to every duplicate channel ever made, detached ones included.
        private val keep = Collections.synchronizedList(mutableListOf<SocketChannel>())
        private val dups = Collections.synchronizedMap(IdentityHashMap<ParcelFileDescriptor, SocketChannel>())

        /** Duplicates made by dup() or fromSocket that are neither closed nor detached. */
        fun openDups() = dups.size
        // The JDK's internal dispatcher. Its static dup0(from, to) makes the second descriptor
        // refer to what the first does.
        private val dispatcher = Class.forName("sun.nio.ch.FileDispatcherImpl")

        @JvmStatic
        @Implementation
        protected fun adoptFd(fd: Int): ParcelFileDescriptor = wrap(fd)

        @JvmStatic
        @Implementation
        protected fun fromSocket(socket: Socket): ParcelFileDescriptor = dupOf(fdVal(socket.channel))

        // A fresh unconnected channel brings its own new fd. dup0 then points that fd at the
        // source socket, so the channel owns the copy and closing it closes only the copy.
        private fun dupOf(fd: Int): ParcelFileDescriptor {
            val copy = SocketChannel.open().also { keep += it }
            dispatcher.getDeclaredMethod("dup0", FileDescriptor::class.java, FileDescriptor::class.java)
                .apply { isAccessible = true }.invoke(null, fdObject(fd), fdObject(fdVal(copy)))
            return wrap(fdVal(copy)).also { dups[it] = copy }
        }

        // The FileDescriptor handed to the constructor is empty. The real number lives only in fds
        // and is served by getFileDescriptor above.
        private fun wrap(fd: Int) = ParcelFileDescriptor(FileDescriptor()).also { fds[it] = fd }

        private fun fdVal(ch: SocketChannel): Int =
            ch.javaClass.getDeclaredField("fdVal").apply { isAccessible = true }.getInt(ch)

        // Builds a java.io.FileDescriptor around a raw int by setting its private field
        // reflectively.
        private fun fdObject(fd: Int) = FileDescriptor().also {
            FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.setInt(it, fd)
        }
    }
}
