/*
 * Runs as a foreground Android service that answers partner payment requests stored in Firebase
 * Realtime Database. onCreate sets up the database, a wake lock and an ongoing notification, then
 * attaches handlers to b2b_keys and b2b_requests and starts a background IO coroutine.
 * handleRealtimeRequest takes one request id and its snapshot, checks the API key against partners
 * and a 500 ms per-key spacing in lastRequestTimes, then branches on the route. Every outcome is
 * written under b2b_responses/<requestId> through writeResponse or writeError. Each money-moving
 * route first runs a committed-or-aborted transaction on the payer's b2b_wallets node, then
 * credits the payee, and reverses the payer step if the credit throws.
 */
package ag.coin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.response.respondText
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.ChildListener
import unnamed.KeyListener
import unnamed.ListenerCoroutine
import unnamed.MerchantAccount
import unnamed.PayloadCipher
import unnamed.RandomIds
import unnamed.TransferCreditRecord
import unnamed.TransferDebitRecord
import unnamed.WebhookNotifier
import unnamed.await
import unnamed.awaitSingleValue
import unnamed.awaitTransaction

class NexusApiService : Service() {

    /**
     * Assigned in onCreate; any handler that runs before onCreate throws
     * UninitializedPropertyAccessException on first access.
     */
    lateinit var db: FirebaseDatabase
    var wakeLock: PowerManager.WakeLock? = null
    
    /**
     * Nothing in this class assigns it, so onDestroy stops it only when something has set it.
     */
    var ktorServer: ApplicationEngine? = null
    /**
     * Kept so onDestroy can detach these exact listener instances.
     */
    var keyListener: ValueEventListener? = null
    var requestListener: ChildEventListener? = null

    /**
     * Keyed by API key; the value's id names the partner's b2b_wallets node. Nothing in this class
     * adds entries, so an empty map makes every request UNAUTHORIZED.
     */
    val partners = ConcurrentHashMap<String, MerchantAccount>()
    /**
     * Time in ms of the last accepted request per API key; rejected requests do not update it.
     */
    val lastRequestTimes = ConcurrentHashMap<String, Long>()



    /**
     * HTTP counterpart of writeError: builds the same status/code/message object and sends it
     * encrypted via respondEncrypted.
     */
    suspend fun respondError(call: ApplicationCall, requestId: String, code: String, message: String) {
        val errorResponse = org.json.JSONObject().apply {
            put("status", "error")
            put("code", code)
            put("message", message)
        }
        respondEncrypted(call, requestId, errorResponse)
    }

    /**
     * Every path ends in exactly one write to b2b_responses/<requestId>, so the caller never gets
     * more than one response per request.
     */
    suspend fun handleRealtimeRequest(requestId: String, snapshot: com.google.firebase.database.DataSnapshot) {
        val apiKey = snapshot.child("api_key").getValue(String::class.java)
        if (apiKey == null) {
            // With no key there is nothing to encrypt with, so the empty key makes writeError fall
            // back to its plain map.
            writeError(requestId, "", "UNAUTHORIZED", "Clé API manquante.")
            return
        }

        val route = snapshot.child("route").getValue(String::class.java)
        if (route == null) {
            writeError(requestId, apiKey, "BAD_REQUEST", "Route manquante dans la requête.")
            return
        }
        // A missing payload becomes an empty object, so routes that need fields fail in
        // getDouble/getString with a JSONException, which the outer catch reports as
        // INTERNAL_ERROR.
        val payloadJsonStr = snapshot.child("payload").getValue(String::class.java) ?: "{}"

        if (!partners.containsKey(apiKey)) {
            writeError(requestId, apiKey, "UNAUTHORIZED", "Accès refusé : Clé API manquante, invalide ou révoquée.")
            return
        }

        // Limite anti-flood de 500ms
        val now = System.currentTimeMillis()
        // A key with no entry counts as 0, so its first request always passes.
        val lastReq = lastRequestTimes[apiKey] ?: 0L
        // Example: last accepted at 1000, now 1400 gives 400 < 500, so the request is rejected; at
        // 1500 it passes and 1500 becomes the new mark.
        if (now - lastReq < 500L) {
            writeError(requestId, apiKey, "TOO_MANY_REQUESTS", "Trop de requêtes simultanées. Veuillez ralentir la cadence.")
            return
        }
        lastRequestTimes[apiKey] = now
        val partner = partners[apiKey]!!

        try {
            // Exécution des endpoints de paiement des partenaires
            when (route) {
                "/wallet/transfer" -> {
                    val json = org.json.JSONObject(payloadJsonStr)
                    val amount = json.getDouble("amount")
                    val destinationPartnerId = json.getString("destination_partner_id")

                    // isFinite rejects NaN and both infinities, and the second test rejects zero
                    // and negatives.
                    if (!amount.isFinite() || amount <= 0) throw IllegalArgumentException("Montant invalide")
                    // The destination is matched against the id field of known partners, not
                    // against API keys.
                    if (partners.values.none { it.id == destinationPartnerId }) throw IllegalArgumentException("Partenaire destinataire inconnu")
                    
                    val senderWalletRef = db.getReference("b2b_wallets").child(partner.id)
                    val receiverWalletRef = db.getReference("b2b_wallets").child(destinationPartnerId)

                    val txNow = System.currentTimeMillis()
                    // A non-committed result means the transaction aborted, so no wallet has
                    // changed when INSUFFICIENT_FUNDS is written.
                    val deductionResult = senderWalletRef.awaitTransaction(TransferDebitRecord(amount = amount, lastUpdated = txNow))
                    
                    if (!deductionResult.committed) {
                        writeError(requestId, apiKey, "INSUFFICIENT_FUNDS", "Solde insuffisant ou conflit de transaction simultanée.")
                        return
                    }

                    // If crediting the receiver throws, the same amount is run back onto the
                    // sender with TransferCreditRecord before rethrowing. The rethrown exception
                    // then becomes INTERNAL_ERROR in the outer catch.
                    try {
                        receiverWalletRef.awaitTransaction(TransferCreditRecord(amount = amount, lastUpdated = txNow))
                    } catch (e: Exception) {
                        senderWalletRef.awaitTransaction(TransferCreditRecord(amount = amount, lastUpdated = txNow))
                        throw e
                    }

                    // The id is built only after both wallet steps succeed, so no transaction
                    // record exists for aborted transfers.
                    val txId = "TRX_" + RandomIds.generate(16)
                    val txData = mapOf(
                        "txId" to txId,
                        "sender_id" to partner.id,
                        "receiver_id" to destinationPartnerId,
                        "amount" to amount,
                        "currency" to "AG-COIN",
                        "fee" to 0.0,
                        "status" to "COMPLETED",
                        "timestamp" to txNow,
                        "type" to "B2B_TRANSFER"
                    )
                    // Awaited, so a failed write reaches the outer catch before any webhook or
                    // success response goes out.
                    db.getReference("transactions").child(txId).setValue(txData).await()

                    val callbackUrl = partner.callbackUrl
                    if (callbackUrl != null) {
                        // Only partners with a callback URL are notified; sender and receiver each
                        // get their own event name carrying the same txData.
                        WebhookNotifier.send(
                            callbackUrl,
                            org.json.JSONObject().apply {
                                put("event", "transfer.sent")
                                put("data", org.json.JSONObject(txData))
                            }
                        )
                    }
                    // Looked up again to reach the receiver's callback URL; the check above
                    // already required a partner with this id.
                    val receiverPartner = partners.values.find { it.id == destinationPartnerId }
                    receiverPartner?.let { rec ->
                        val rUrl = rec.callbackUrl
                        if (rUrl != null) {
                            WebhookNotifier.send(rUrl, org.json.JSONObject().apply {
                                put("event", "transfer.received")
                                put("data", org.json.JSONObject(txData))
                            })
                        }
                    }

                    // Encrypted with the caller's API key, the same key used for its errors.
                    writeResponse(requestId, apiKey, org.json.JSONObject().apply {
                        put("status", "success")
                        put("message", "Transfert exécuté avec succès")
                        put("data", org.json.JSONObject(txData))
                    })
                }
                "/wallet/balance" -> {
                    val snapshotBal = db.getReference("b2b_wallets").child(partner.id).awaitSingleValue()
                    // A wallet with no balance field reads as 0.0 and one with no last_updated
                    // reports the current time, so an unknown wallet still answers success.
                    val currentBal = snapshotBal.child("balance").getValue(Double::class.java) ?: 0.0
                    val lastUpd = snapshotBal.child("last_updated").getValue(Long::class.java) ?: System.currentTimeMillis()

                    writeResponse(requestId, apiKey, org.json.JSONObject().apply {
                        put("status", "success")
                        put("data", org.json.JSONObject().apply {
                            put("partner_id", partner.id)
                            put("balance", currentBal)
                            put("currency", "AG-COIN")
                            put("last_updated", lastUpd)
                        })
                    })
                }
                "/payment/credit" -> {
                    val json = org.json.JSONObject(payloadJsonStr)
                    // getString and getDouble throw when the field is absent or of the wrong type,
                    // which ends in INTERNAL_ERROR.
                    val userId = json.getString("user_id")
                    val amount = json.getDouble("amount")

                    if (!amount.isFinite() || amount <= 0) throw IllegalArgumentException("Le montant à ajouter doit être supérieur à zéro.")
                    // A '/' would let the child path reach below users/<id>, so such ids are
                    // refused before the existence lookup.
                    if ('/' in userId || !db.getReference("users").child(userId).awaitSingleValue().exists()) throw IllegalArgumentException("Utilisateur inconnu")
                    
                    // Débit du portefeuille B2B du partenaire
                    val senderWalletRef = db.getReference("b2b_wallets").child(partner.id)

                    val txNow = System.currentTimeMillis()
                    val deductionResult = senderWalletRef.awaitTransaction(TransferDebitRecord(amount = amount, lastUpdated = txNow))
                    
                    if (!deductionResult.committed) {
                        writeError(requestId, apiKey, "INSUFFICIENT_FUNDS", "Solde partenaire insuffisant pour créditer l'utilisateur.")
                        return
                    }

                    // Crédite directement le wallet principal de l'utilisateur sur Firebase Realtime Database
                    try {
                        // ServerValue.increment adds on the server, so concurrent credits to the
                        // same user are not lost to a read-modify-write race.
                        db.getReference("users").child(userId).child("balance")
                            .setValue(com.google.firebase.database.ServerValue.increment(amount))
                            .await()
                    } catch (e: Exception) {
                        // The partner's deduction is run back only when the user credit throws;
                        // the exception is then rethrown.
                        senderWalletRef.awaitTransaction(TransferCreditRecord(amount = amount, lastUpdated = txNow))
                        throw e
                    }

                    val txId = "CRD_" + RandomIds.generate(14)
                    val txData = mapOf(
                        "txId" to txId,
                        "partner_id" to partner.id,
                        "user_id" to userId,
                        "amount" to amount,
                        "currency" to "AG-COIN",
                        "status" to "COMPLETED",
                        "timestamp" to txNow,
                        "type" to "PARTNER_CREDIT"
                    )
                    // Stored under the same txId used for the requests record below, so both
                    // entries share one key.
                    db.getReference("transactions").child(txId).setValue(txData).await()

                    // Enregistrement dans les requêtes de l'utilisateur
                    val userRequestData = mapOf(
                        "user_id" to userId,
                        "type" to "Dépôt Entrant B2B",
                        "amount" to amount,
                        "status" to "validé",
                        "timestamp" to txNow,
                        "from" to partner.name,
                        "to" to userId,
                        "provider" to partner.name
                    )
                    // Mirrors the credit as an already validated incoming deposit in the user's
                    // request history.
                    db.getReference("requests").child(txId).setValue(userRequestData).await()

                    val callbackUrl = partner.callbackUrl
                    if (callbackUrl != null) {
                        WebhookNotifier.send(callbackUrl, org.json.JSONObject().apply {
                            put("event", "payment.credited")
                            put("data", org.json.JSONObject(txData))
                        })
                    }

                    writeResponse(requestId, apiKey, org.json.JSONObject().apply {
                        put("status", "success")
                        put("message", "Compte de l'utilisateur crédité avec succès.")
                        put("data", org.json.JSONObject(txData))
                    })
                }
                "/ping" -> {
                    // Makes no database reads, so it only confirms that the key is known and the
                    // rate spacing passed.
                    writeResponse(requestId, apiKey, org.json.JSONObject().apply {
                        put("status", "success")
                        put("message", "Nexus Core API opérationnelle (Mode Asynchrone)")
                        put("partner_id", partner.id)
                        put("partner_name", partner.name)
                        put("timestamp", System.currentTimeMillis())
                    })
                }
                else -> {
                    // Unknown routes still consume the rate slot, since lastRequestTimes was
                    // updated above.
                    writeError(requestId, apiKey, "NOT_FOUND", "Route $route non reconnue par le pont asynchrone.")
                }
            }
        } catch (e: Exception) {
            // Catches JSON, validation and database failures alike. Messages from
            // IllegalArgumentException above reach the partner as they are, and a null message
            // gets a fixed text.
            writeError(requestId, apiKey, "INTERNAL_ERROR", e.message ?: "Erreur critique d'exécution.")
        }
    }

    /**
     * Encrypts with requestId as the key argument, whereas writeResponse uses the API key.
     */
    suspend fun respondEncrypted(call: ApplicationCall, requestId: String, unencryptedResponse: org.json.JSONObject) {
        try {
            val unencryptedStr = unencryptedResponse.toString()
            // Chiffrement de la réponse
            val encryptedBase64 = PayloadCipher.encrypt(unencryptedStr, requestId)
            
            val wrapper = org.json.JSONObject().apply {
                put("encrypted_payload", encryptedBase64)
            }
            call.respondText(wrapper.toString(), ContentType.Application.Json, HttpStatusCode.OK)
        } catch (e: Exception) {
            // Any failure, including one in encryption, gives a fixed plain JSON body with status
            // 500, so the content of the response is never sent unencrypted.
            call.respondText("{\"error\":\"Erreur Interne de Chiffrement\"}", ContentType.Application.Json, HttpStatusCode.InternalServerError)
        }
    }

    /**
     * ServerValue.TIMESTAMP is replaced by the server's clock when written, not the device's.
     */
    suspend fun writeResponse(requestId: String, apiKey: String, response: org.json.JSONObject) {
        val encryptedPayload = PayloadCipher.encrypt(response.toString(), apiKey)
        val responseMap = mapOf(
            "encrypted_payload" to encryptedPayload,
            "timestamp" to com.google.firebase.database.ServerValue.TIMESTAMP
        )
        db.getReference("b2b_responses").child(requestId).setValue(responseMap).await()
    }

    suspend fun writeError(requestId: String, apiKey: String, code: String, message: String) {
        val errorRootObj = org.json.JSONObject().apply {
            put("status", "error")
            put("code", code)
            put("message", message)
        }
        // Encrypts only for a key present in partners; an empty, unknown or revoked key gets the
        // plain map so the error can still be read.
        if (apiKey.isNotEmpty() && partners.containsKey(apiKey)) {
            writeResponse(requestId, apiKey, errorRootObj)
        } else {
            // Réponse de secours si on n'a pas la clé API (clé manquante ou inconnue)
            val standaloneErrorMap = mapOf(
                "error" to message,
                "code" to code,
                "timestamp" to com.google.firebase.database.ServerValue.TIMESTAMP
            )
            db.getReference("b2b_responses").child(requestId).setValue(standaloneErrorMap).await()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        try {
            // Persistence can only be enabled before the instance is used, and a later call
            // throws; the empty catch lets a restarted service continue.
            FirebaseDatabase.getInstance().setPersistenceEnabled(true)
        } catch (e: Exception) {}
        db = FirebaseDatabase.getInstance()
        
        // 1. Wake Lock partiel (24h)
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "NexusCore::ApiServerLock"
        ).apply {
            // Without reference counting, one release frees the lock however often acquire ran.
            setReferenceCounted(false)
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, after which the lock times out on its own.
            acquire(24 * 60 * 60 * 1000L)
        }

        // 2. Canal de notification à faible importance
        val channelId = "NEXUS_API_SERVICE_CHANNEL"
        val channel = NotificationChannel(
            channelId,
            "NEXUS CORE MAINNET",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Moteur API B2B AG-COIN NEXUS TRADING"
        }
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)

        val notification = Notification.Builder(this, channelId)
            .setContentTitle("🟢 NEXUS MAINNET ACTIF")
            .setContentText("PROTOCOLE LAYER ONE")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setPriority(Notification.PRIORITY_LOW)
            .setOngoing(true)
            .build()

        // Moves the service to the foreground with this notification, using id 1001.
        startForeground(1001, notification)

        // 3. Écoute des clés API partenaires
        keyListener = db.getReference("b2b_keys").addValueEventListener(
            KeyListener(this)
        )

        // Lancement de la coroutine de fond du service
        CoroutineScope(Dispatchers.IO).launch(block = ListenerCoroutine(this))

        // 4. Écoute en temps réel des requêtes sur la RTDB
        val requestsRef = db.getReference("b2b_requests")
        // Attached after the key listener, so requests arriving at startup may be handled before
        // partners has entries and get UNAUTHORIZED.
        requestListener = requestsRef.addChildEventListener(
            ChildListener(this, requestsRef)
        )
    }

    override fun onDestroy() {
        try {
            // Waits up to 1000 ms of grace and at most 2000 ms in total for the server to stop.
            ktorServer?.stop(1000, 2000)
            // A fresh reference to the same path is enough, since removal matches the listener on
            // that location.
            keyListener?.let { db.getReference("b2b_keys").removeEventListener(it) }
            requestListener?.let { db.getReference("b2b_requests").removeEventListener(it) }
            wakeLock?.let {
                if (it.isHeld) it.release()
            }
        } catch (e: Exception) {
            // One failure skips the remaining cleanup steps, but super.onDestroy still runs.
            e.printStackTrace()
        }
        super.onDestroy()
    }

    /**
     * With START_STICKY the system recreates the service after killing it and may pass a null
     * intent, which is ignored here.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY garantit le redémarrage automatique si Android tue le processus en arrière-plan
        return START_STICKY
    }
}
