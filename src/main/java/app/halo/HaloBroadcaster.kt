/*
 * Sends broadcasts restricted to one package, either to the service or to the activity. Each
 * public entry point fixes an action and key and hands off to sendIntent. A negative id,
 * generation or deadline leaves that extra out. A non-null server may also overwrite
 * AppStorage.selectedServer as a side effect.
 */
package app.halo

import android.content.Context
import android.content.Intent
import com.fenrivel.haloswan.ui.model.HaloServer
import com.belvetec.ang.service.V2RayVpnService
import java.io.Serializable

object HaloBroadcaster {

private fun sendIntent(
	context: Context,
	action: String,
	type: Int,
	server: HaloServer?,
	content: Serializable?,
	fastFail: Boolean,
	connectionId: Long,
	probeGeneration: Long,
	probeDeadlineElapsedRealtime: Long,
) {
	try {
		val intent = Intent()
		intent.action = action
		// setPackage limits delivery to receivers in that single package.
		intent.setPackage("com.fenrivel.haloswan")
		intent.putExtra("key", type)
		intent.putExtra("content", content)
		if (fastFail) intent.putExtra("fastFail", true)
		// A negative value means "absent", so receivers see a missing extra rather than -1.
		if (connectionId >= 0L) intent.putExtra("connection_id", connectionId)
		if (probeGeneration >= 0L) intent.putExtra("probe_generation", probeGeneration)
		if (probeDeadlineElapsedRealtime >= 0L) intent.putExtra(
			"probe_deadline_elapsed_realtime",
			probeDeadlineElapsedRealtime
		)
		if (server != null) {
			intent.putExtra("halo_server", server)
			// Types 41 and 4 leave the stored server unchanged
			if (type != 41 && type != 4)
				// For every other type, a non-null server replaces the stored global server before
				// sending, even if the broadcast then fails.
				app.core.AppStorage.selectedServer = server
		}
		context.sendBroadcast(intent)
	} catch (e: Exception) {
		e.printStackTrace()
	}
}

@JvmStatic
fun sendServiceAction(ctx: Context, server: HaloServer?, connectionId: Long) {
	// Because key 4 is used, the server is attached without changing the stored selection.
	sendIntent(
		ctx,
		"com.halo.ray.action.service",
		4,
		server,
		"",
		false,
		connectionId,
		-1L,
		-1L
	)
}

/**
 * Asks the service side (key 6) to probe the tunnel of connectionId before the deadline
 * (elapsedRealtime).
 */
@JvmStatic
fun sendProbeRequest(
	ctx: Context,
	server: HaloServer?,
	connectionId: Long,
	probeGeneration: Long,
	deadline: Long,
) {
	// This is the only entry point that forwards a deadline, and key 6 lets a non-null server
	// update the stored selection.
	sendIntent(
		ctx,
		"com.halo.ray.action.service",
		6,
		server,
		"",
		false,
		connectionId,
		probeGeneration,
		deadline
	)
}

@JvmStatic
fun sendActivityContent(
	ctx: Context,
	type: Int,
	server: HaloServer?,
	content: String,
	connectionId: Long,
) {
	sendIntent(
		ctx,
		"com.halo.ray.action.activity",
		type,
		server,
		content,
		false,
		connectionId,
		-1L,
		-1L
	)
}

/**
 * Same as sendActivityContent except that content may be null.
 */
@JvmStatic
fun sendActivity(
	context: Context,
	type: Int,
	server: HaloServer?,
	content: String?,
	connectionId: Long,
) {
	sendIntent(
		context,
		"com.halo.ray.action.activity",
		type,
		server,
		content,
		false,
		connectionId,
		-1L,
		-1L
	)
}

@JvmStatic
fun sendFromVpnService(
	service: V2RayVpnService,
	type: Int,
	server: HaloServer,
	content: String,
	connectionId: Long,
	probeGeneration: Long,
) {
	// The service itself serves as the Context, and the non-null server is always attached.
	sendIntent(
		service,
		"com.halo.ray.action.activity",
		type,
		server,
		content,
		false,
		connectionId,
		probeGeneration,
		-1L
	)
}
}
