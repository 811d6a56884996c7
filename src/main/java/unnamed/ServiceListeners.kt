/*
 * Connects the service to its two Firebase inputs and its HTTP input. KeyListener mirrors b2b_keys
 * into service.partners, which both the realtime request path and the refund route consult to
 * accept an API key. ChildListener hands each new b2b_requests child to the service and deletes it
 * once handled. ListenerCoroutine builds and starts the Ktor server and stores it on the service.
 */
package unnamed

import ag.coin.NexusApiService
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import io.ktor.server.application.call
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.header
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Keeps service.partners equal to b2b_keys: API key -> {partner_id, partner_name, callback_url}. */
class KeyListener(private val service: NexusApiService) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        // Every key must have a partner_id string; otherwise the !! throws before the map is
        // touched, and the previous partners stay as they were.
        val accounts = snapshot.children.associate {
            it.key!! to MerchantAccount(
                it.child("partner_id").getValue(String::class.java)!!,
                it.child("partner_name").getValue(String::class.java) ?: "",
                it.child("callback_url").getValue(String::class.java)
            )
        }
        // putAll runs before retainAll, so a key present before and after an update is never
        // missing in between: keys {a, b} updated to {a} keep a throughout and only drop b.
        service.partners.putAll(accounts)
        service.partners.keys.retainAll(accounts.keys)
    }

    override fun onCancelled(error: DatabaseError) {}
}

/** Answers each request added to b2b_requests, then removes it. */
class ChildListener(private val service: NexusApiService, private val requestsRef: DatabaseReference) : ChildEventListener {
    override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
        val requestId = snapshot.key!!
        CoroutineScope(Dispatchers.IO).launch {
            // The request node is removed only after handling returns, so it stays while its
            // answer is produced; if handling throws, the removal is skipped.
            service.handleRealtimeRequest(requestId, snapshot)
            requestsRef.child(requestId).removeValue().await()
        }
    }

    override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
    override fun onChildRemoved(snapshot: DataSnapshot) {}
    override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
    override fun onCancelled(error: DatabaseError) {}
}

/** The service's background coroutine: starts its HTTP server on port 8080. */
class ListenerCoroutine(private val service: NexusApiService) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The field is assigned only after start() returns, so a non-null value means the server
        // is listening.
        service.ktorServer = embeddedServer(CIO, port = 8080) {
            routing {
                post("/payment/refund") {
                    val apiKey = call.request.header("X-Nexus-API-Key")
                    // The header key must be present and also known in the mirrored partners map
                    // before the refund handler runs with this call.
                    if (apiKey != null && service.partners.containsKey(apiKey)) {
                        TransactionRefundHandler(service)(this)
                    } else {
                        // A missing key is passed on as an empty string.
                        service.respondError(call, apiKey ?: "", "UNAUTHORIZED", "Accès refusé : Clé API manquante, invalide ou révoquée.")
                    }
                }
            }
        }.start()
    }
}
