// In-memory stand-in for Citala's backend, which can't be had here: the endpoints the app calls, on
// 127.0.0.1, for the tests (started in-process) and the local start (main).
package com.syrelor.velora.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.syrelor.velora.shared.*
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.Normalizer
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/** An APK offered by GET /app/release and served by GET /app/apk. */
class ApkRelease(val file: File, val versionCode: Int, val versionName: String, val notes: String? = null)

/** One master's account and all of its data. */
class Account(@Volatile var master: Master, val password: String) {
    val zone: ZoneId get() = ZoneId.of(master.timezone)
    val clients = LinkedHashMap<String, Client>()
    val clientSince = HashMap<String, Instant>()
    val appointments = LinkedHashMap<String, Appointment>()
    val productLines = HashMap<String, MutableList<Product>>()
    val blocks = LinkedHashMap<String, Block>()
    val freedDays = HashSet<LocalDate>()
    val waitlist = LinkedHashMap<String, WaitEntry>()
    val services = LinkedHashMap<String, Service>()
    val products = LinkedHashMap<String, Product>()
    val expenses = LinkedHashMap<String, Expense>()
    val clientFields = LinkedHashMap<String, ClientField>()
    val reviews = LinkedHashMap<String, Review>()
    var workDays = listOf<WorkDay>()
    val devices = HashSet<String>()
    var logo: ByteArray? = null
    var logoUploads = 0

    fun day(instant: String): LocalDate = Instant.parse(instant).atZone(zone).toLocalDate()
}

private class Reply(val status: Int, val bytes: ByteArray? = null, val type: String = "application/json; charset=utf-8")

private class Fail(val status: Int, message: String) : Exception(message)

private fun notFound() = Fail(404, "No encontrado")

private val noContent = Reply(204)

private inline fun <reified T> ok(value: T) = Reply(200, json.encodeToString(serializer<T>(), value).toByteArray())

private class Call(val method: String, val path: String, val query: Map<String, String>, val bytes: ByteArray) {
    inline fun <reified T> body(): T = json.decodeFromString(serializer<T>(), String(bytes))
    fun q(name: String): String = query[name] ?: throw Fail(400, "Falta el parámetro $name")
    fun date(name: String): LocalDate = LocalDate.parse(q(name))
    fun instant(name: String): Instant = Instant.parse(q(name))
}

class StubServer(port: Int = 0, private val release: ApkRelease? = null) {
    /** Accounts by master id; a test may change `accounts[id]!!.master` (e.g. its trialEndsAt). */
    val accounts = ConcurrentHashMap<String, Account>()
    private val tokens = ConcurrentHashMap<String, Account>()
    private val seq = AtomicLong()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val apk = release?.file?.readBytes()
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/") { handle(it) }
    }

    fun start(): StubServer = apply { server.start() }

    fun stop() = server.stop(0)

    /** The account of a registered email, for tests. */
    fun account(email: String): Account = accounts.values.first { it.master.email.equals(email, ignoreCase = true) }

    private fun newId() = seq.incrementAndGet().toString()

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val (k, v) = (it.split('=', limit = 2) + "").take(2).map { s -> URLDecoder.decode(s, Charsets.UTF_8) }
                k to v
            }
            val call = Call(ex.requestMethod, ex.requestURI.path.trimEnd('/'), query, ex.requestBody.readBytes())
            synchronized(this) { route(call, ex.requestHeaders.getFirst("Authorization")) }
        } catch (f: Fail) {
            Reply(f.status, json.encodeToString(ApiError.serializer(), ApiError(f.message!!)).toByteArray())
        } catch (e: SerializationException) {
            Reply(400, json.encodeToString(ApiError.serializer(), ApiError("Datos no válidos")).toByteArray())
        } catch (e: Exception) {
            Reply(500, json.encodeToString(ApiError.serializer(), ApiError("Error del servidor: ${e.message}")).toByteArray())
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        val bytes = reply.bytes
        if (bytes == null || bytes.isEmpty()) ex.sendResponseHeaders(reply.status, -1)
        else {
            ex.sendResponseHeaders(reply.status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
        ex.close()
    }

    private fun route(c: Call, authorization: String?): Reply {
        val r = "${c.method} ${c.path}"
        val seg = c.path.trim('/').split('/')
        val id = seg.getOrElse(1) { "" }
        when {
            r == "POST /auth/register" -> return register(c.body())
            r == "POST /auth/login" -> return login(c.body())
            r == "GET /logos/$id" -> return accounts[id]?.logo?.let { Reply(200, it, "image/png") } ?: throw notFound()
            r == "GET /app/release" -> return ok(release?.let {
                AppRelease(it.versionCode, it.versionName, "$url/app/apk", sha256(apk!!), it.notes)
            })
            r == "GET /app/apk" -> return apk?.let { Reply(200, it, "application/vnd.android.package-archive") } ?: throw notFound()
            seg[0] in setOf("auth", "app", "logos") -> throw notFound()
        }
        val a = authorization?.removePrefix("Bearer ")?.let { tokens[it] } ?: throw Fail(401, "Sesión no válida")
        if (r != "GET /me" && r != "DELETE /devices/$id" && !a.master.subscriptionActive &&
            Instant.parse(a.master.trialEndsAt) <= Instant.now()) throw Fail(402, "Su periodo de prueba terminó")
        return when (r) {
            "GET /me" -> ok(a.master)
            "PUT /me/settings" -> ok(settings(a, c.body()))
            "PUT /me/logo" -> {
                a.logo = c.bytes
                a.master = a.master.copy(logoVersion = ++a.logoUploads)
                noContent
            }
            "DELETE /me/logo" -> {
                a.logo = null
                a.master = a.master.copy(logoVersion = 0)
                noContent
            }

            "GET /appointments" -> {
                val from = c.instant("from"); val to = c.instant("to")
                ok(a.appointments.values.filter { Instant.parse(it.startsAt).let { t -> t >= from && t < to } }
                    .sortedBy { Instant.parse(it.startsAt) }.map { fill(a, it) })
            }
            "POST /appointments" -> ok(fill(a, a.appointments.add { saveAppointment(a, c.body<Appointment>(), it, null) }))
            "PUT /appointments/$id" -> ok(fill(a, a.appointments.replace(id) { saveAppointment(a, c.body(), id, it) }))
            "POST /appointments/$id/deposit-paid" -> ok(fill(a, a.appointments.replace(id) { it.copy(depositPaid = true) }))
            "POST /appointments/$id/products" -> {
                val added = c.body<List<Product>>()
                a.productLines.getOrPut(id) { mutableListOf() }.addAll(added)
                ok(fill(a, a.appointments.replace(id) { it.copy(productsCents = it.productsCents + added.sumOf { p -> p.priceCents }) }))
            }

            "GET /blocks" -> {
                val from = c.instant("from"); val to = c.instant("to")
                ok(a.blocks.values.filter { Instant.parse(it.startsAt) < to && Instant.parse(it.endsAt) > from }
                    .sortedBy { Instant.parse(it.startsAt) })
            }
            "POST /blocks" -> c.body<Block>().let { b ->
                if (Instant.parse(b.endsAt) <= Instant.parse(b.startsAt)) throw Fail(400, "El bloqueo debe terminar después de su inicio")
                ok(a.blocks.add { b.copy(id = it) })
            }
            "DELETE /blocks/$id" -> {
                val block = a.blocks.remove(id) ?: throw notFound()
                a.freedDays += a.day(block.startsAt)
                noContent
            }

            "GET /waitlist" -> {
                val day = c.date("day")
                val freed = day in a.freedDays || a.appointments.values.any {
                    it.status in setOf(AppointmentStatus.CANCELLED, AppointmentStatus.NO_SHOW) && a.day(it.startsAt) == day
                }
                ok(a.waitlist.values.filter { LocalDate.parse(it.day) == day }.map { fill(a, it).copy(freed = freed) })
            }
            "POST /waitlist" -> ok(fill(a, a.waitlist.add { c.body<WaitEntry>().copy(id = it) }))
            "DELETE /waitlist/$id" -> a.waitlist.drop(id)

            "GET /free-days" -> ok(freeDays(a, c.date("from"), c.date("to")))

            "GET /clients" -> ok(a.clients.values.sortedBy { it.name.lowercase() })
            "GET /clients/inactive" -> ok(inactive(a, c.q("days").toInt()))
            "POST /clients/import" -> ok(importContacts(a, c.body()))
            "POST /clients" -> ok(a.clients.add { cid -> c.body<Client>().copy(id = cid).also { a.clientSince[cid] = Instant.now() } })
            "PUT /clients/$id" -> ok(a.clients.replace(id) { c.body<Client>().copy(id = id) })
            "GET /clients/$id" -> ok(clientStats(a, a.clients[id] ?: throw notFound()))

            "GET /client-fields" -> ok(a.clientFields.values.toList())
            "POST /client-fields" -> ok(a.clientFields.add { c.body<ClientField>().copy(id = it) })
            "DELETE /client-fields/$id" -> a.clientFields.drop(id)

            "GET /services" -> ok(a.services.values.toList())
            "POST /services" -> ok(a.services.add { c.body<Service>().copy(id = it) })
            "PUT /services/$id" -> ok(a.services.replace(id) { c.body<Service>().copy(id = id) })
            "DELETE /services/$id" -> a.services.drop(id)

            "GET /products" -> ok(a.products.values.toList())
            "POST /products" -> ok(a.products.add { c.body<Product>().copy(id = it) })
            "PUT /products/$id" -> ok(a.products.replace(id) { c.body<Product>().copy(id = id) })
            "DELETE /products/$id" -> a.products.drop(id)

            "GET /stats" -> ok(stats(a, c.date("from"), c.date("to")))
            "GET /expenses" -> {
                val range = c.date("from")..c.date("to")
                ok(a.expenses.values.filter { LocalDate.parse(it.spentOn) in range }.sortedBy { it.spentOn })
            }
            "POST /expenses" -> ok(a.expenses.add { c.body<Expense>().copy(id = it) })
            "DELETE /expenses/$id" -> a.expenses.drop(id)

            "GET /work-days" -> ok(a.workDays)
            "PUT /work-days" -> {
                a.workDays = c.body<List<WorkDay>>().sortedBy { it.weekday }
                ok(a.workDays)
            }

            "GET /reviews" -> ok(a.reviews.values.reversed())
            "PUT /reviews/$id/publish" -> {
                a.reviews.replace(id) { it.copy(published = c.body<Review>().published) }
                ok<Unit?>(null)
            }

            "POST /devices" -> {
                a.devices += c.body<DeviceRequest>().token
                noContent
            }
            "DELETE /devices/$id" -> {
                a.devices -= id
                noContent
            }
            else -> throw notFound()
        }
    }

    private fun <T> MutableMap<String, T>.add(make: (String) -> T): T = newId().let { id -> make(id).also { this[id] = it } }

    private fun <T> MutableMap<String, T>.replace(id: String, make: (T) -> T): T =
        make(this[id] ?: throw notFound()).also { this[id] = it }

    private fun <T> MutableMap<String, T>.drop(id: String): Reply {
        remove(id) ?: throw notFound()
        return noContent
    }

    private fun session(a: Account): AuthResponse {
        val token = UUID.randomUUID().toString()
        tokens[token] = a
        return AuthResponse(token, a.master)
    }

    private fun register(req: RegisterRequest): Reply {
        if (accounts.values.any { it.master.email.equals(req.email, ignoreCase = true) }) throw Fail(409, "Ese correo ya está registrado")
        val base = slug(req.businessName?.takeIf { it.isNotBlank() } ?: req.name).ifEmpty { "negocio" }
        val taken = accounts.values.map { it.master.slug }.toSet()
        val slug = generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base-$it" }.first { it !in taken }
        val master = Master(
            id = newId(), email = req.email, phone = req.phone, name = req.name, slug = slug,
            timezone = "America/Mexico_City", trialEndsAt = Instant.now().plus(Duration.ofDays(TRIAL_DAYS)).toString(),
            subscriptionActive = false, businessName = req.businessName, businessType = req.businessType,
        )
        val account = Account(master, req.password)
        accounts[master.id] = account
        return ok(session(account))
    }

    private fun login(req: LoginRequest): Reply {
        val account = accounts.values.firstOrNull { it.master.email.equals(req.email, ignoreCase = true) && it.password == req.password }
            ?: throw Fail(401, "Correo o contraseña incorrectos")
        return ok(session(account))
    }

    private fun settings(a: Account, s: MasterSettings): Master {
        a.master = a.master.copy(
            businessName = s.businessName, brandColor = s.brandColor, businessType = s.businessType,
            blocksEnabled = s.blocksEnabled, onlineBooking = s.onlineBooking, confirmTemplate = s.confirmTemplate,
            payment = s.payment, depositTemplate = s.depositTemplate, dailyLimit = s.dailyLimit,
            returnTemplate = s.returnTemplate, reviewTemplate = s.reviewTemplate,
        )
        return a.master
    }

    private fun saveAppointment(a: Account, sent: Appointment, id: String, old: Appointment?): Appointment {
        val service = a.services[sent.serviceId] ?: throw notFound()
        if (sent.clientId !in a.clients) throw notFound()
        val ends = Instant.parse(sent.startsAt).plus(Duration.ofMinutes(service.durationMin.toLong())).toString()
        return if (old == null) sent.copy(
            id = id, endsAt = ends, priceCents = service.priceCents, depositCents = service.depositCents,
            confirmToken = UUID.randomUUID().toString().replace("-", ""), status = AppointmentStatus.BOOKED,
            productsCents = 0, reviewed = false,
        ) else sent.copy(
            id = id, endsAt = ends, priceCents = sent.priceCents ?: service.priceCents, confirmToken = old.confirmToken,
            productsCents = old.productsCents, reviewed = old.reviewed,
        )
    }

    private fun fill(a: Account, ap: Appointment): Appointment {
        val client = a.clients[ap.clientId]
        val service = a.services[ap.serviceId]
        return ap.copy(
            clientName = client?.name ?: ap.clientName, clientPhone = client?.phone ?: ap.clientPhone,
            serviceName = service?.name ?: ap.serviceName, serviceColor = service?.color ?: ap.serviceColor,
        )
    }

    private fun fill(a: Account, e: WaitEntry): WaitEntry {
        val client = a.clients[e.clientId]
        return e.copy(clientName = client?.name, clientPhone = client?.phone, serviceName = e.serviceId?.let { a.services[it]?.name })
    }

    private fun freeDays(a: Account, from: LocalDate, to: LocalDate): List<FreeDay> =
        generateSequence(from) { it.plusDays(1) }.takeWhile { it <= to }.mapNotNull { day ->
            val hours = a.workDays.firstOrNull { it.weekday == day.dayOfWeek.value } ?: return@mapNotNull null
            val start = day.atStartOfDay(a.zone).toInstant()
            val end = day.plusDays(1).atStartOfDay(a.zone).toInstant()
            fun at(t: Instant) = Duration.between(start, t.coerceIn(start, end)).toMinutes().toInt()
            fun clock(t: String) = LocalTime.parse(t).toSecondOfDay() / 60
            val held = a.appointments.values.filter { it.status == AppointmentStatus.BOOKED || it.status == AppointmentStatus.DONE }
            if (held.count { a.day(it.startsAt) == day } >= (a.master.dailyLimit ?: Int.MAX_VALUE)) return@mapNotNull null
            val rest = { ap: Appointment -> Duration.ofMinutes(a.services[ap.serviceId]?.bufferMin?.toLong() ?: 0) }
            val busy = held.map { Instant.parse(it.startsAt) to Instant.parse(it.endsAt ?: it.startsAt).plus(rest(it)) } +
                a.blocks.values.map { Instant.parse(it.startsAt) to Instant.parse(it.endsAt) } +
                (start to Instant.now().truncatedTo(ChronoUnit.MINUTES).plusSeconds(60))
            val cuts = busy.map { (s, e) -> at(s) to at(e) } +
                listOfNotNull(hours.breakStart?.let { bs -> hours.breakEnd?.let { clock(bs) to clock(it) } })
            val windows = cuts.fold(listOf(clock(hours.start) to clock(hours.end))) { free, (cs, ce) ->
                free.flatMap { (s, e) -> listOf(s to minOf(e, cs), maxOf(s, ce) to e).filter { it.first < it.second } }
            }
            if (windows.isEmpty()) null
            else FreeDay(day.toString(), windows.map { (s, e) -> "${hhmm(s)}-${hhmm(e)}" })
        }.toList()

    private fun hhmm(minute: Int) = "%02d:%02d".format(minute / 60, minute % 60)

    private fun clientStats(a: Account, client: Client): ClientStats {
        val mine = a.appointments.values.filter { it.clientId == client.id }
        val done = mine.filter { it.status == AppointmentStatus.DONE }
        val since = Instant.now().minus(Duration.ofDays(30))
        val total = done.sumOf { (it.priceCents ?: 0) + it.productsCents }
        return ClientStats(
            client = client, totalCents = total,
            last30DaysCents = done.filter { Instant.parse(it.startsAt) >= since }.sumOf { (it.priceCents ?: 0) + it.productsCents },
            avgTicketCents = if (done.isEmpty()) 0 else total / done.size, doneCount = done.size,
            cancelledCount = mine.count { it.status == AppointmentStatus.CANCELLED },
        )
    }

    private fun inactive(a: Account, days: Int): List<InactiveClient> {
        val now = Instant.now()
        val today = LocalDate.now(a.zone)
        return a.clients.values.mapNotNull { client ->
            val mine = a.appointments.values.filter { it.clientId == client.id }
            if (mine.any { it.status == AppointmentStatus.BOOKED && Instant.parse(it.startsAt) > now }) return@mapNotNull null
            val last = mine.filter { it.status == AppointmentStatus.DONE }.maxOfOrNull { a.day(it.startsAt) } ?: return@mapNotNull null
            val since = ChronoUnit.DAYS.between(last, today).toInt()
            if (since > days) InactiveClient(client, last.toString(), since) else null
        }.sortedByDescending { it.daysSince }
    }

    private fun importContacts(a: Account, contacts: List<ImportContact>): ImportResult {
        fun normal(phone: String?): String {
            val digits = phone.orEmpty().filter { it.isDigit() }
            return if (digits.length == 12 && digits.startsWith("52")) digits.drop(2) else digits
        }
        val phones = a.clients.values.map { normal(it.phone) }.toMutableSet()
        var created = 0
        for (contact in contacts) {
            val phone = normal(contact.phone)
            if (!contact.name.any { it.isLetter() } || phone.length !in 8..15 || !phones.add(phone)) continue
            a.clients.add { id -> Client(id = id, name = contact.name.trim(), phone = phone).also { a.clientSince[id] = Instant.now() } }
            created++
        }
        return ImportResult(created, contacts.size - created)
    }

    private fun stats(a: Account, from: LocalDate, to: LocalDate): Stats {
        val range = from..to
        val inRange = a.appointments.values.filter { a.day(it.startsAt) in range }
        fun of(status: AppointmentStatus) = inRange.filter { it.status == status }
        val done = of(AppointmentStatus.DONE)
        val expenses = a.expenses.values.filter { LocalDate.parse(it.spentOn) in range }
        val doneCents = done.sumOf { (it.priceCents ?: 0) + it.productsCents }
        return Stats(
            from = from.toString(), to = to.toString(), doneCents = doneCents,
            bookedCents = of(AppointmentStatus.BOOKED).sumOf { it.priceCents ?: 0 },
            expensesCents = expenses.sumOf { it.amountCents },
            doneCount = done.size, bookedCount = of(AppointmentStatus.BOOKED).size,
            cancelledCount = of(AppointmentStatus.CANCELLED).size, noShowCount = of(AppointmentStatus.NO_SHOW).size,
            avgTicketCents = if (done.isEmpty()) 0 else doneCents / done.size,
            onlineCount = inRange.count { it.online },
            newClients = a.clientSince.values.count { it.atZone(a.zone).toLocalDate() in range },
            byService = done.groupBy { it.serviceId }.map { (sid, list) ->
                ServiceStat(a.services[sid]?.name ?: list[0].serviceName.orEmpty(), list.size, list.sumOf { it.priceCents ?: 0 })
            }.sortedByDescending { it.revenueCents },
            byCategory = expenses.groupBy { it.category }.map { (cat, list) -> CategoryStat(cat, list.sumOf { it.amountCents }) }
                .sortedByDescending { it.amountCents },
            productsCents = done.sumOf { it.productsCents },
            byProduct = done.flatMap { a.productLines[it.id].orEmpty() }.groupBy { it.name }
                .map { (name, list) -> ProductStat(name, list.size, list.sumOf { it.priceCents }) }.sortedByDescending { it.revenueCents },
        )
    }
}

private fun slug(text: String) = Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD)
    .replace(Regex("\\p{M}"), "").replace(Regex("[^a-z0-9]+"), "-").trim('-')

private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** Args: port (default 8080), then optionally an APK file, its versionCode, versionName and notes. */
fun main(args: Array<String>) {
    val release = args.getOrNull(1)?.let {
        ApkRelease(File(it), args.getOrNull(2)?.toInt() ?: 1, args.getOrNull(3) ?: "1.0", args.getOrNull(4))
    }
    val server = StubServer(args.getOrNull(0)?.toInt() ?: 8080, release).start()
    println(server.url)
    Thread.currentThread().join()
}
