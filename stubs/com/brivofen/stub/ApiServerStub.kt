/*
 * Stand-in for the app's control-plane API server (accounts, devices, server list, VPN sessions,
 * plans and orders, support tickets, app version), which cannot be reached from here.
 *
 * A plain in-memory HTTP server on 127.0.0.1 that answers only the endpoints ApiService and
 * UpdateChecker call; every answer is computed from the requests and the state they built.
 * Orders are never paid. Mail is not sent: a verification code is printed to stdout and kept
 * (lastCode). The VPN lines live on loopback addresses 127.0.0.x.
 */
package com.brivofen.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ApiServerStub(
    /** On: /api/features says so, codes can be sent, and register needs one. Off: mail returns 503. */
    @Volatile var emailVerification: Boolean = false,
    /** Newest app version served by api/app/version. */
    @Volatile var latestVersionCode: Int = 151,
    @Volatile var latestVersionName: String = "1.5.1",
) {
    private class Device(val id: String, var name: String, val boundAt: Long)
    private class Sub(val id: String, val plan: Plan, val expiresAt: Long)
    private class User(val email: String, var password: String) {
        val devices = LinkedHashMap<String, Device>()
        val unbinds = mutableListOf<Long>()          // 解绑时间（滚动 30 天计数）
        var sub: Sub? = null
    }
    private class Login(val email: String, val deviceId: String, val access: String, val refresh: String)
    private class Code(val code: String, val sentAt: Long)
    private class Plan(
        val id: String, val displayName: String, val priceCents: Int, val days: Int, val maxDevices: Int,
        val speedLimit: Int, val tier: String, val monthlyUnbinds: Int, val dedicatedIps: Int,
    )
    private class Line(val id: String, val ip: String, val type: String, val maxUsers: Int)
    private class Node(
        val id: String, val cc: String, val city: String, val host: String, val access: String, val lines: List<Line>,
    ) {
        val keys = KeyPair()
    }
    private class Session(
        val id: String, val email: String, val deviceId: String, val node: Node, val line: Line,
        val clientKey: String, val tunnelIp: String,
    )
    private class Order(val id: String, val email: String, val plan: Plan, val currency: String, val expiresAt: Long)
    private class Message(val id: String, val sender: String, val content: String, val at: Long)
    private class Ticket(val id: String, val email: String, val category: String, val subject: String, val at: Long) {
        var status = "open"
        var userUnread = false
        val messages = mutableListOf<Message>()
    }

    private class Country(val nameEn: String, val nameZh: String, val region: String)
    private class Coin(val code: String, val label: String, val minUsd: Double, val usdPerCoin: Double, val network: String)
    private class Reply(val code: Int, val json: Any?, val bytes: ByteArray? = null)
    private class Req(
        val method: String, val path: String, val query: Map<String, String>,
        val header: (String) -> String?, val body: JsonObject,
    )

    private val gson = Gson()
    private val random = SecureRandom()
    private val lock = Any()

    private val users = HashMap<String, User>()
    private val logins = HashMap<String, Login>()          // access token → login
    private val codes = HashMap<String, Code>()            // "purpose:email" → code
    private val sessions = LinkedHashMap<String, Session>()
    private val dedicatedOwner = HashMap<String, String>() // line id → email
    private val orders = HashMap<String, Order>()
    private val tickets = LinkedHashMap<String, Ticket>()
    private var seq = 0
    private var tunnelSeq = 0

    private val countries = mapOf(
        "JP" to Country("Japan", "日本", "asia"), "SG" to Country("Singapore", "新加坡", "asia"),
        "US" to Country("United States", "美国", "na"), "DE" to Country("Germany", "德国", "eu"),
        "GB" to Country("United Kingdom", "英国", "eu"),
    )
    private val regionNames = linkedMapOf("asia" to ("亚洲" to "Asia"), "na" to ("北美" to "North America"), "eu" to ("欧洲" to "Europe"))

    private val plans = listOf(
        Plan("basic_monthly", "基础版 · 月付", 599, 30, 3, 0, "basic", 3, 0),
        Plan("basic_yearly", "基础版 · 年付", 5990, 365, 3, 0, "basic", 3, 0),
        Plan("premium_monthly", "高级版 · 月付", 1299, 30, 5, 0, "premium", 5, 1),
        Plan("premium_yearly", "高级版 · 年付", 12990, 365, 5, 0, "premium", 5, 1),
    )

    // Free nodes form the country list; basic/premium nodes form the member regions.
    private val nodes = listOf(
        Node("jp-tyo-1", "JP", "Tokyo", "127.0.0.11", "free", listOf(Line("jp-tyo-1-s", "127.0.0.11", "shared", 20))),
        Node("us-lax-1", "US", "Los Angeles", "127.0.0.12", "free", listOf(Line("us-lax-1-s", "127.0.0.12", "shared", 20))),
        Node("de-fra-1", "DE", "Frankfurt", "127.0.0.13", "free", listOf(Line("de-fra-1-s", "127.0.0.13", "shared", 20))),
        Node("sg-sin-1", "SG", "Singapore", "127.0.0.21", "basic",
            listOf(Line("sg-sin-1-s", "127.0.0.21", "shared", 20), Line("sg-sin-1-d", "127.0.0.31", "dynamic", 1))),
        Node("jp-osa-1", "JP", "Osaka", "127.0.0.22", "basic",
            listOf(Line("jp-osa-1-s", "127.0.0.22", "shared", 20), Line("jp-osa-1-d", "127.0.0.32", "dynamic", 1))),
        Node("us-nyc-1", "US", "New York", "127.0.0.23", "premium",
            listOf(Line("us-nyc-1-s", "127.0.0.23", "shared", 20), Line("us-nyc-1-x", "127.0.0.41", "dedicated", 1))),
        Node("gb-lon-1", "GB", "London", "127.0.0.24", "premium",
            listOf(Line("gb-lon-1-s", "127.0.0.24", "shared", 20), Line("gb-lon-1-x", "127.0.0.42", "dedicated", 1))),
    )

    // Fixed quotes: the amount to pay is the plan's USD price over usdPerCoin.
    private val coins = listOf(
        Coin("usdttrc20", "USDT (TRC20)", 1.0, 1.0, "tron"),
        Coin("btc", "Bitcoin", 10.0, 60000.0, "btc"),
        Coin("eth", "Ethereum", 8.0, 3000.0, "eth"),
        Coin("ltc", "Litecoin", 2.0, 80.0, "ltc"),
    )

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    @Volatile private var port = 0

    val baseUrl: String get() = "http://127.0.0.1:$port/"

    /** Binds 127.0.0.1 on [port] (0 = any free one) and returns the bound port. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val ex = Executors.newFixedThreadPool(4)
        s.executor = ex
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        executor = ex
        this.port = s.address.port
        return this.port
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** The last code mailed to [email] for [purpose] ("register" or "reset"). */
    fun lastCode(email: String, purpose: String = "register"): String? =
        synchronized(lock) { codes["$purpose:${email.trim().lowercase()}"]?.code }

    /** Back-office: gives [email] the plan [planId] ending in [days] days (negative = already expired). */
    fun grantPlan(email: String, planId: String, days: Int) = synchronized(lock) {
        val u = users[email.trim().lowercase()] ?: error("no user $email")
        val plan = plans.first { it.id == planId }
        u.sub = Sub(nextId("sub"), plan, now() + days * DAY)
    }

    /** Back-office: ids of nodes that refuse new sessions (503 node_full) while the server list still offers them. */
    val refusing: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** Back-office: a staff reply on a ticket, which the user sees as unread. */
    fun staffReply(ticketId: String, content: String) = synchronized(lock) {
        val t = tickets[ticketId] ?: error("no ticket $ticketId")
        t.messages += Message(nextId("m"), "staff", content, now())
        t.userUnread = true
    }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = runCatching { if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject }.getOrNull()
        val reply = try {
            when {
                ex.requestMethod == "GET" && path.startsWith("/api/app/download/") ->
                    download(path.removePrefix("/api/app/download/"))
                body == null -> msg(400, "请求格式错误")
                else -> synchronized(lock) {
                    route(Req(ex.requestMethod, path, query(ex.requestURI.rawQuery), { ex.requestHeaders.getFirst(it) }, body))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, mapOf("error" to "internal"))
        }
        println("[stub] ${ex.requestMethod} ${ex.requestURI} -> ${reply.code}")
        val bytes = reply.bytes ?: gson.toJson(reply.json ?: emptyMap<String, Any>()).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", if (reply.bytes != null) "application/vnd.android.package-archive" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(reply.code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun query(raw: String?): Map<String, String> =
        raw?.split('&')?.filter { it.contains('=') }?.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        } ?: emptyMap()

    private fun route(r: Req): Reply {
        val p = r.path
        val get = r.method == "GET"
        val post = r.method == "POST"
        return when {
            get && p == "/api/features" -> ok(mapOf("email_verification" to emailVerification))
            get && p == "/api/app/version" -> ok(mapOf(
                "versionCode" to latestVersionCode, "versionName" to latestVersionName,
                "notes" to "问题修复与稳定性改进", "force" to false,
                "url" to "${baseUrl}api/app/download/brivofen-$latestVersionName.apk",
            ))
            post && p == "/api/auth/send-code" -> sendCode(r)
            post && p == "/api/auth/reset-password" -> resetPassword(r)
            post && p == "/api/auth/register" -> register(r)
            post && p == "/api/auth/login" -> login(r)
            post && p == "/api/auth/unbind-device" -> unbindByCredentials(r)
            post && p == "/api/auth/logout" -> logout(r)
            get && p == "/api/plans" -> ok(mapOf("plans" to plans.map { planJson(it) }))
            else -> {
                val login = auth(r) ?: return Reply(401, mapOf("error" to "unauthorized"))
                val u = users.getValue(login.email)
                val ticket = Regex("/api/tickets/([^/]+)(/messages|/close)?").matchEntire(p)
                val order = Regex("/api/orders/([^/]+)").matchEntire(p)
                when {
                    post && p == "/api/auth/delete-account" -> deleteAccount(r, u)
                    get && p == "/api/devices" -> ok(devicesJson(u, r.query["device_id"] ?: login.deviceId))
                    post && p == "/api/devices/keep" -> keepDevices(r, u, login)
                    post && p == "/api/devices/unbind" -> unbind(u, str(r, "device_id"), login.deviceId)
                    get && p == "/api/nodes" -> ok(mapOf("nodes" to nodes.map { nodeJson(it, u) }))
                    get && p == "/api/servers" -> servers(u)
                    post && p == "/api/connect" -> connect(r, u, login)
                    post && p == "/api/disconnect" -> disconnect(r, u)
                    get && p == "/api/status" -> status(login)
                    get && p == "/api/subscription" -> u.sub?.let { ok(subJson(it)) }
                        ?: Reply(404, mapOf("error" to "no_subscription"))
                    get && p == "/api/dedicated-ips" -> ok(dedicatedJson(u))
                    post && p == "/api/dedicated-ips/release" -> release(r, u)
                    get && p == "/api/pay/currencies" -> currencies(r)
                    post && p == "/api/orders" -> createOrder(r, u)
                    get && order != null -> orderStatus(order.groupValues[1], u)
                    get && p == "/api/tickets" -> ok(ticketsJson(u))
                    post && p == "/api/tickets" -> createTicket(r, u)
                    ticket != null -> ticketAction(r, u, ticket.groupValues[1], ticket.groupValues[2])
                    else -> Reply(404, mapOf("error" to "not_found"))
                }
            }
        }
    }

    // ---- accounts ----

    private fun sendCode(r: Req): Reply {
        if (!emailVerification) return Reply(503, mapOf("error" to "mail_disabled"))
        val email = email(r) ?: return msg(400, "邮箱格式不正确")
        val purpose = str(r, "purpose")
        when (purpose) {
            "register" -> if (email in users) return Reply(409, mapOf("error" to "email_taken"))
            "reset" -> if (email !in users) return msg(404, "该邮箱未注册")
            else -> return msg(400, "未知的验证码用途")
        }
        val key = "$purpose:$email"
        val waited = (now() - (codes[key]?.sentAt ?: 0)) / 1000
        if (waited < 60) return msg(429, "发送太频繁，请 ${60 - waited} 秒后再试")
        val code = (100000 + random.nextInt(900000)).toString()
        codes[key] = Code(code, now())
        println("[stub-mail] to=$email purpose=$purpose code=$code")
        return ok(mapOf("ok" to true))
    }

    /** A code is good for 10 minutes and for one use. */
    private fun takeCode(purpose: String, email: String, code: String): Boolean {
        val c = codes["$purpose:$email"] ?: return false
        if (c.code != code || now() - c.sentAt > 10 * MINUTE) return false
        codes.remove("$purpose:$email")
        return true
    }

    private fun resetPassword(r: Req): Reply {
        val email = email(r) ?: return msg(400, "邮箱格式不正确")
        val u = users[email] ?: return msg(404, "该邮箱未注册")
        val pw = str(r, "new_password")
        if (pw.length < 6) return msg(400, "密码至少 6 位")
        if (!takeCode("reset", email, str(r, "code"))) return msg(400, "验证码错误或已过期")
        u.password = pw
        logins.values.removeIf { it.email == email }   // 改密后所有设备需重新登录
        return ok(mapOf("ok" to true))
    }

    private fun register(r: Req): Reply {
        val email = email(r) ?: return msg(400, "邮箱格式不正确")
        val pw = str(r, "password")
        val deviceId = str(r, "device_id")
        if (pw.length < 6) return msg(400, "密码至少 6 位")
        if (deviceId.isEmpty()) return msg(400, "缺少设备信息")
        if (email in users) return Reply(409, mapOf("error" to "email_taken"))
        if (emailVerification && !takeCode("register", email, str(r, "code"))) return msg(400, "验证码错误或已过期")
        val u = User(email, pw)
        users[email] = u
        u.devices[deviceId] = Device(deviceId, str(r, "device_name"), now())
        return ok(issue(u, deviceId))
    }

    private fun login(r: Req): Reply {
        val u = credentials(r) ?: return Reply(401, mapOf("error" to "invalid_credentials"))
        val deviceId = str(r, "device_id")
        if (deviceId.isEmpty()) return msg(400, "缺少设备信息")
        val known = u.devices[deviceId]
        if (known != null) {
            known.name = str(r, "device_name").ifEmpty { known.name }
        } else {
            // 新设备：名额已满时返回设备列表，由用户选择解绑
            if (u.devices.size >= maxDevices(u)) return Reply(403, devicesJson(u, deviceId))
            u.devices[deviceId] = Device(deviceId, str(r, "device_name"), now())
        }
        return ok(issue(u, deviceId))
    }

    private fun logout(r: Req): Reply {
        val rt = str(r, "refresh_token")
        logins.values.removeIf { it.refresh == rt }
        return ok(mapOf("ok" to true))
    }

    private fun deleteAccount(r: Req, u: User): Reply {
        if (str(r, "password") != u.password) return Reply(403, mapOf("error" to "wrong_password"))
        users.remove(u.email)
        logins.values.removeIf { it.email == u.email }
        sessions.values.removeIf { it.email == u.email }
        dedicatedOwner.values.removeIf { it == u.email }
        orders.values.removeIf { it.email == u.email }
        tickets.values.removeIf { it.email == u.email }
        return ok(mapOf("ok" to true))
    }

    private fun unbindByCredentials(r: Req): Reply {
        val u = credentials(r) ?: return Reply(401, mapOf("error" to "invalid_credentials"))
        return unbind(u, str(r, "device_id"), null)
    }

    /** Unbinding uses one of the plan's unbinds in a rolling 30 days; 403 with the device list when none is left. */
    private fun unbind(u: User, target: String, current: String?): Reply {
        if (target !in u.devices) return Reply(404, mapOf("error" to "device_not_found"))
        if (unbindsUsed(u) >= unbindsLimit(u)) return Reply(403, devicesJson(u, current))
        u.unbinds += now()
        dropDevice(u, target)
        return ok(mapOf("ok" to true))
    }

    /** Keeps only the chosen devices (up to the plan's limit); the rest are unbound without using the quota. */
    private fun keepDevices(r: Req, u: User, login: Login): Reply {
        val keep = r.body.getAsJsonArray("device_ids")?.map { it.asString }?.toSet().orEmpty()
        if (keep.isEmpty() || keep.any { it !in u.devices }) return msg(400, "请选择已绑定的设备")
        if (keep.size > maxDevices(u)) return msg(400, "当前套餐最多保留 ${maxDevices(u)} 台设备")
        u.devices.keys.filter { it !in keep }.forEach { dropDevice(u, it) }
        return ok(devicesJson(u, login.deviceId))
    }

    private fun dropDevice(u: User, deviceId: String) {
        u.devices.remove(deviceId)
        logins.values.removeIf { it.email == u.email && it.deviceId == deviceId }
        sessions.values.removeIf { it.email == u.email && it.deviceId == deviceId }
    }

    private fun credentials(r: Req): User? {
        val u = users[str(r, "email").trim().lowercase()] ?: return null
        return u.takeIf { it.password == str(r, "password") }
    }

    private fun issue(u: User, deviceId: String): Map<String, String> {
        val l = Login(u.email, deviceId, "at_" + UUID.randomUUID().toString().replace("-", ""),
            "rt_" + UUID.randomUUID().toString().replace("-", ""))
        logins[l.access] = l
        return mapOf("access_token" to l.access, "refresh_token" to l.refresh)
    }

    /** Bearer token of a live login whose device is still bound. */
    private fun auth(r: Req): Login? {
        val token = r.header("Authorization")?.removePrefix("Bearer ")?.trim() ?: return null
        val l = logins[token] ?: return null
        val u = users[l.email] ?: return null
        return l.takeIf { it.deviceId in u.devices }
    }

    // ---- plan limits ----

    private fun activeSub(u: User): Sub? = u.sub?.takeIf { it.expiresAt > now() }
    private fun tier(u: User): String = activeSub(u)?.plan?.tier ?: "free"
    private fun maxDevices(u: User): Int = activeSub(u)?.plan?.maxDevices ?: 1
    private fun unbindsLimit(u: User): Int = activeSub(u)?.plan?.monthlyUnbinds ?: 1
    private fun unbindsUsed(u: User): Int = u.unbinds.count { now() - it < 30 * DAY }
    private fun dedicatedQuota(u: User): Int = activeSub(u)?.plan?.dedicatedIps ?: 0
    private fun rank(tier: String): Int = when (tier) { "premium" -> 2; "basic" -> 1; else -> 0 }

    private fun devicesJson(u: User, current: String?): Map<String, Any?> {
        val used = unbindsUsed(u)
        val limit = unbindsLimit(u)
        val next = if (used >= limit) u.unbinds.filter { now() - it < 30 * DAY }.minOrNull()?.let { iso(it + 30 * DAY) } else null
        return mapOf(
            "devices" to u.devices.values.map {
                mapOf("device_id" to it.id, "device_name" to it.name, "bound_at" to iso(it.boundAt), "current" to (it.id == current))
            },
            "max_devices" to maxDevices(u), "unbinds_limit" to limit, "unbinds_used" to used,
            "unbinds_left" to (limit - used).coerceAtLeast(0), "next_unbind_at" to next,
            "over_limit" to (u.devices.size > maxDevices(u)),
        )
    }

    // ---- servers and sessions ----

    private fun usersOn(line: Line) = sessions.values.count { it.line === line }

    private fun lineJson(n: Node, l: Line, u: User): Map<String, Any?> {
        val c = countries.getValue(n.cc)
        val owner = dedicatedOwner[l.id]
        val mine = sessions.values.any { it.line === l && it.email == u.email }
        val busy = when (l.type) {
            "dedicated" -> owner != null && owner != u.email
            "dynamic" -> usersOn(l) > 0 && !mine
            else -> false
        }
        val ratio = usersOn(l).toDouble() / l.maxUsers
        val level = when {
            busy || (l.type == "shared" && ratio >= 1.0) -> "black"
            l.type != "shared" -> "green"
            ratio >= 0.8 -> "red"
            ratio >= 0.5 -> "yellow"
            else -> "green"
        }
        val locked = rank(tier(u)) < rank(n.access)
        val owned = owner == u.email
        return mapOf(
            "id" to l.id, "ip" to l.ip, "node_id" to n.id, "country" to c.nameEn, "country_code" to n.cc,
            "city" to n.city, "type" to l.type, "load_score" to (ratio * 100).toInt(), "locked" to locked,
            "busy" to busy, "users" to usersOn(l), "max_users" to l.maxUsers, "level" to level, "owned" to owned,
            "claimable" to (l.type == "dedicated" && owner == null && !locked && ownedBy(u).size < dedicatedQuota(u)),
        )
    }

    private fun countryJson(cc: String, ns: List<Node>, u: User): Map<String, Any?> {
        val c = countries.getValue(cc)
        return mapOf(
            "country" to c.nameEn, "country_code" to cc, "name_zh" to c.nameZh, "name_en" to c.nameEn,
            "region" to c.region, "region_name" to regionNames.getValue(c.region).first,
            "ips" to ns.flatMap { n -> n.lines.map { lineJson(n, it, u) } },
        )
    }

    private fun servers(u: User): Reply {
        val free = nodes.filter { it.access == "free" }.groupBy { it.cc }
        val member = nodes.filter { it.access != "free" }
        val regions = regionNames.mapNotNull { (region, names) ->
            val byCountry = member.filter { countries.getValue(it.cc).region == region }.groupBy { it.cc }
            if (byCountry.isEmpty()) null
            else mapOf("region" to region, "name" to names.first, "name_en" to names.second,
                "countries" to byCountry.map { (cc, ns) -> countryJson(cc, ns, u) })
        }
        return ok(mapOf("countries" to free.map { (cc, ns) -> countryJson(cc, ns, u) }, "regions" to regions, "tier" to tier(u)))
    }

    private fun nodeJson(n: Node, u: User): Map<String, Any?> {
        val c = countries.getValue(n.cc)
        val load = n.lines.sumOf { usersOn(it) } * 100 / n.lines.sumOf { it.maxUsers }
        return mapOf(
            "id" to n.id, "name" to "${c.nameZh} · ${n.city}", "country" to c.nameEn, "country_code" to n.cc,
            "city" to n.city, "host_ip" to n.host, "wg_port" to WG_PORT, "status" to "online", "load_score" to load,
            "access_level" to n.access, "locked" to (rank(tier(u)) < rank(n.access)),
        )
    }

    private fun connect(r: Req, u: User, login: Login): Reply {
        val clientKey = str(r, "client_pubkey")
        if (runCatching { Key.fromBase64(clientKey) }.isFailure) return Reply(400, mapOf("error" to "bad_pubkey"))
        val node = nodes.firstOrNull { it.id == str(r, "node_id") } ?: return Reply(404, mapOf("error" to "node_not_found"))
        if (node.id in refusing) return Reply(503, mapOf("error" to "node_full"))
        val ipId = r.body.get("ip_id")?.takeIf { !it.isJsonNull }?.asString
        val line = (if (ipId != null) node.lines.firstOrNull { it.id == ipId }
            else node.lines.filter { it.type == "shared" }.minByOrNull { usersOn(it) })
            ?: return Reply(404, mapOf("error" to "ip_not_found"))
        if (rank(tier(u)) < rank(node.access)) return Reply(403, mapOf("error" to "plan_required"))
        if (u.devices.size > maxDevices(u)) return Reply(403, mapOf("error" to "device_over_limit"))
        // The device's previous session ends before the new line is checked.
        sessions.values.removeIf { it.email == u.email && it.deviceId == login.deviceId }
        when (line.type) {
            "dedicated" -> {
                val owner = dedicatedOwner[line.id]
                if (owner != null && owner != u.email) return Reply(409, mapOf("error" to "ip_taken"))
                if (owner == null) {
                    if (ownedBy(u).size >= dedicatedQuota(u)) return Reply(409, mapOf("error" to "dedicated_quota"))
                    dedicatedOwner[line.id] = u.email
                }
            }
            "dynamic" -> if (usersOn(line) >= line.maxUsers) return Reply(409, mapOf("error" to "ip_busy"))
            else -> if (usersOn(line) >= line.maxUsers) return Reply(503, mapOf("error" to "node_full"))
        }
        tunnelSeq = tunnelSeq % 250 + 1
        val s = Session(nextId("s"), u.email, login.deviceId, node, line, clientKey, "10.66.0.${tunnelSeq + 1}/32")
        sessions[s.id] = s
        return ok(mapOf(
            "session_id" to s.id, "server_pubkey" to node.keys.publicKey.toBase64(),
            "server_endpoint" to "${node.host}:$WG_PORT", "tunnel_ip" to s.tunnelIp, "exit_ip" to line.ip, "dns" to "10.66.0.1",
        ))
    }

    private fun disconnect(r: Req, u: User): Reply {
        val s = sessions[str(r, "session_id")]?.takeIf { it.email == u.email }
            ?: return Reply(404, mapOf("error" to "session_not_found"))
        sessions.remove(s.id)
        return ok(mapOf("ok" to true))
    }

    private fun status(login: Login): Reply {
        val s = sessions.values.firstOrNull { it.email == login.email && it.deviceId == login.deviceId }
            ?: return ok(mapOf("connected" to false))
        return ok(mapOf("connected" to true, "session_id" to s.id, "exit_ip" to s.line.ip, "tunnel_ip" to s.tunnelIp))
    }

    // ---- plans, dedicated IPs, orders ----

    private fun planJson(p: Plan) = mapOf(
        "id" to p.id, "name" to p.id, "display_name" to p.displayName, "price_cents" to p.priceCents,
        "duration_days" to p.days, "max_devices" to p.maxDevices, "speed_limit" to p.speedLimit,
        "node_access" to p.tier, "monthly_unbinds" to p.monthlyUnbinds, "tier" to p.tier, "dedicated_ips" to p.dedicatedIps,
    )

    private fun subJson(s: Sub): Map<String, Any?> {
        val left = ((s.expiresAt - now()) / DAY).toInt().coerceAtLeast(0)
        val active = s.expiresAt > now()
        return mapOf(
            "id" to s.id, "plan" to planJson(s.plan), "expires_at" to iso(s.expiresAt),
            "status" to if (active) "active" else "expired", "days_left" to left, "expiring_soon" to (active && left <= 3),
        )
    }

    private fun ownedBy(u: User): List<Line> =
        nodes.flatMap { it.lines }.filter { dedicatedOwner[it.id] == u.email }

    private fun dedicatedJson(u: User) = mapOf(
        "quota" to dedicatedQuota(u),
        "ips" to ownedBy(u).map { l ->
            val n = nodes.first { l in it.lines }
            mapOf("id" to l.id, "ip" to l.ip, "node_id" to n.id, "country" to countries.getValue(n.cc).nameEn,
                "country_code" to n.cc, "city" to n.city, "active" to (activeSub(u) != null))
        },
    )

    private fun release(r: Req, u: User): Reply {
        val id = str(r, "ip_id")
        if (dedicatedOwner[id] != u.email) return Reply(404, mapOf("error" to "ip_not_found"))
        dedicatedOwner.remove(id)
        sessions.values.removeIf { it.line.id == id }
        return ok(mapOf("ok" to true))
    }

    private fun priceUsd(p: Plan) = p.priceCents / 100.0

    private fun currencies(r: Req): Reply {
        val plan = plans.firstOrNull { it.id == r.query["plan_id"] } ?: return Reply(404, mapOf("error" to "plan_not_found"))
        return ok(mapOf(
            "price_usd" to priceUsd(plan),
            "currencies" to coins.map {
                mapOf("code" to it.code, "label" to it.label, "min_usd" to it.minUsd, "available" to (priceUsd(plan) >= it.minUsd))
            },
        ))
    }

    /** Creates a payment request; nothing here ever marks it paid. */
    private fun createOrder(r: Req, u: User): Reply {
        val plan = plans.firstOrNull { it.id == str(r, "plan_id") } ?: return Reply(404, mapOf("error" to "plan_not_found"))
        if (str(r, "payment_method") != "nowpayments") return msg(400, "不支持的支付方式")
        val coin = coins.firstOrNull { it.code == str(r, "pay_currency") } ?: return msg(400, "请选择支付币种")
        if (priceUsd(plan) < coin.minUsd) return msg(400, "该币种最低支付 ${coin.minUsd} USD")
        val o = Order(nextId("ord"), u.email, plan, coin.code, now() + 30 * MINUTE)
        orders[o.id] = o
        return ok(mapOf(
            "order_id" to o.id, "amount" to plan.priceCents,
            "pay_address" to "stub-${o.currency}-" + UUID.nameUUIDFromBytes(o.id.toByteArray()).toString().replace("-", ""),
            "pay_amount" to "%.8f".format(java.util.Locale.ROOT, priceUsd(plan) / coin.usdPerCoin).trimEnd('0').trimEnd('.'),
            "pay_currency" to o.currency, "network" to coin.network, "expires_at" to iso(o.expiresAt),
        ))
    }

    private fun orderStatus(id: String, u: User): Reply {
        val o = orders[id]?.takeIf { it.email == u.email } ?: return Reply(404, mapOf("error" to "order_not_found"))
        return ok(mapOf("status" to if (now() > o.expiresAt) "expired" else "waiting"))
    }

    // ---- tickets ----

    private fun ticketJson(t: Ticket) = mapOf(
        "id" to t.id, "category" to t.category, "subject" to t.subject, "status" to t.status,
        "user_unread" to t.userUnread, "last_message_at" to iso(t.messages.maxOf { it.at }), "created_at" to iso(t.at),
    )

    private fun ticketsJson(u: User): Map<String, Any> {
        val mine = tickets.values.filter { it.email == u.email }.sortedByDescending { t -> t.messages.maxOf { it.at } }
        return mapOf("data" to mine.map { ticketJson(it) }, "unread" to mine.count { it.userUnread })
    }

    private fun createTicket(r: Req, u: User): Reply {
        val subject = str(r, "subject").trim()
        val content = str(r, "content").trim()
        if (subject.isEmpty() || content.isEmpty()) return msg(400, "请填写标题和内容")
        val t = Ticket(nextId("t"), u.email, str(r, "category").ifEmpty { "other" }, subject, now())
        t.messages += Message(nextId("m"), "user", content, t.at)
        tickets[t.id] = t
        println("[stub] ticket ${t.id} from ${u.email} (app ${str(r, "app_version")}): $subject")
        return ok(mapOf("ticket" to ticketJson(t)))
    }

    private fun ticketAction(r: Req, u: User, id: String, action: String): Reply {
        val t = tickets[id]?.takeIf { it.email == u.email } ?: return msg(404, "工单不存在")
        return when {
            r.method == "GET" && action.isEmpty() -> {
                t.userUnread = false
                ok(mapOf("ticket" to ticketJson(t), "messages" to t.messages.map {
                    mapOf("id" to it.id, "sender" to it.sender, "content" to it.content, "created_at" to iso(it.at))
                }))
            }
            r.method == "POST" && action == "/messages" -> {
                val content = str(r, "content").trim()
                if (content.isEmpty()) return msg(400, "内容不能为空")
                if (t.status == "closed") t.status = "open"   // a user's reply reopens a closed ticket
                t.messages += Message(nextId("m"), "user", content, now())
                ok(mapOf("ok" to true))
            }
            r.method == "POST" && action == "/close" -> {
                t.status = "closed"
                ok(mapOf("ok" to true))
            }
            else -> Reply(404, mapOf("error" to "not_found"))
        }
    }

    // ---- app update ----

    private fun download(name: String): Reply {
        if (name != "brivofen-$latestVersionName.apk") return Reply(404, mapOf("error" to "not_found"))
        // A small deterministic file standing in for the package.
        val bytes = ByteArray(16 * 1024) { i -> (i * 31 + latestVersionCode).toByte() }
        return Reply(200, null, bytes)
    }

    // ---- helpers ----

    private fun ok(json: Any) = Reply(200, json)
    private fun msg(code: Int, message: String) = Reply(code, mapOf("message" to message))
    private fun str(r: Req, key: String): String = r.body.get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: ""
    private fun email(r: Req): String? = str(r, "email").trim().lowercase().takeIf { EMAIL.matches(it) }
    private fun nextId(prefix: String) = "$prefix${++seq}"
    private fun now() = System.currentTimeMillis()
    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString()

    companion object {
        private const val MINUTE = 60_000L
        private const val DAY = 24 * 60 * MINUTE
        private const val WG_PORT = 51820
        private val EMAIL = Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""")

        /** Starts the stand-in on args[0] (default 8787); `--email-verification` turns mail codes on. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = ApiServerStub(emailVerification = "--email-verification" in args)
            stub.start(args.firstOrNull()?.toIntOrNull() ?: 8787)
            println("[stub] API stand-in on ${stub.baseUrl} (email verification ${if (stub.emailVerification) "on" else "off"})")
            Thread.currentThread().join()
        }
    }
}
