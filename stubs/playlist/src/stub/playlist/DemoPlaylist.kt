// Stand-in for the demo playlist's host (playlist-host.example, the address the login screen's "Try
// demo playlist" fills in), not the real service. The test and start JVMs' hosts file points that
// name at 127.0.0.1; this serves /demo.m3u there over HTTPS on the URL's own port (443, which needs
// root) with the update feed's throwaway key, whose certificate names playlist-host.example too.
// The playlist is the stand-in panel's own M3U: its channels, their streams on the panel with its
// account in the URLs, so the playlist itself asks for none.
package stub.playlist

import stub.panel.Catalogue
import stub.panel.PanelServer
import stub.update.httpsServer
import stub.update.send
import java.io.File

class DemoPlaylist(private val panel: PanelServer, port: Int = PORT, dir: File = File("target/update-feed")) {
    private val account = Catalogue.load().account
    private val server = httpsServer(port, dir, "demo-playlist") { ex ->
        if (ex.requestMethod == "GET" && ex.requestURI.rawPath == "/demo.m3u")
            send(ex, 200, "audio/x-mpegurl", panel.playlist(panel.baseUrl, account.username, account.password).toByteArray())
        else send(ex, 404, "text/plain", "Not Found".toByteArray())
    }

    fun start(): DemoPlaylist {
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    companion object {
        /** The port of https://playlist-host.example/demo.m3u. */
        const val PORT = 443
    }
}
