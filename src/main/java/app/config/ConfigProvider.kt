package app.config

/**
 * The sing-box configuration: a tun inbound that takes the default route, and a direct outbound.
 */
object ConfigProvider {
    fun buildConfig(): String = """
        {
          "log": {"level": "info"},
          "inbounds": [
            {"type": "tun", "tag": "tun-in", "address": ["172.19.0.1/30"], "mtu": 9000, "auto_route": true}
          ],
          "outbounds": [
            {"type": "direct", "tag": "direct"}
          ]
        }
    """.trimIndent()
}
