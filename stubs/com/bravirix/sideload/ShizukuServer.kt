// Stand-in for the Shizuku server, the privileged host program on the device: it hands its binder
// to the app as the server does and starts user services in the app's own process.
package com.bravirix.sideload

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import moe.shizuku.api.BinderContainer
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection

class ShizukuServer(private var allowed: Boolean) : IShizukuService.Stub(), IShizukuService by IShizukuService.Default() {

    /** Sends this server's binder to the app's ShizukuProvider. */
    fun start(context: Context) {
        val extras = Bundle().apply {
            putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", BinderContainer(this@ShizukuServer))
        }
        context.contentResolver.call(Uri.parse("content://${context.packageName}.shizuku"), "sendBinder", null, extras)
    }

    override fun asBinder(): IBinder = this

    override fun checkSelfPermission() = allowed

    /** Allows the app, as a person tapping Allow in Shizuku would. */
    override fun requestPermission(requestCode: Int) {
        allowed = true
    }

    /** Creates the service class that the args name, as Shizuku does, and connects it. */
    override fun addUserService(conn: IShizukuServiceConnection, args: Bundle): Int {
        val component = args.getParcelable("shizuku:user-service-arg-component", ComponentName::class.java)!!
        conn.connected(Class.forName(component.className).getDeclaredConstructor().newInstance() as IBinder)
        return 0
    }
}
