/*
 * Handles a partner's refund request for one of its own transactions. It identifies the partner by
 * the X-Nexus-API-Key header, reads txId from the JSON body, checks the stored transaction, then
 * writes a refund request record and marks the transaction with the refund id. Every reply goes
 * back through the service's respondError or respondEncrypted helpers, keyed by the same API key.
 */
package unnamed

import ag.coin.NexusApiService

import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.header
import io.ktor.server.request.receiveText
import io.ktor.util.pipeline.PipelineContext

import org.json.JSONObject

class TransactionRefundHandler(private val service: NexusApiService) {
    suspend operator fun invoke(context: PipelineContext<Unit, ApplicationCall>) {
        // Both lookups sit outside the try and use !!, so a missing header or an unknown key
        // throws a NullPointerException to the caller rather than getting a BAD_REQUEST reply; the
        // caller must already have checked the key.
        val apiKey = context.context.request.header("X-Nexus-API-Key")!!
        val merchant = service.partners[apiKey]!!
        try {
            val bodyText = context.context.receiveText()
            // A body that is not JSON, or that lacks a string txId, throws here and ends in the
            // BAD_REQUEST reply below.
            val originalTxId = JSONObject(bodyText).getString("txId")

            // Verification de la transaction d'origine
            val dbRef = service.db.getReference("transactions").child(originalTxId)
            val originalTx = dbRef.awaitSingleValue()
            if (!originalTx.exists()) {
                service.respondError(context.context, apiKey, "NOT_FOUND", "Transaction originale introuvable.")
                return
            }
            val merchantId = originalTx.child("receiver_id").getValue(String::class.java)
            // A missing receiver_id reads as null and fails this check for any partner whose id is
            // non-null.
            if (merchantId != merchant.id) {
                service.respondError(context.context, apiKey, "UNAUTHORIZED", "Vous ne pouvez rembourser que vos propres transactions.")
                return
            }
            // An existing refund_id marks the transaction as already refunded, so a repeated call
            // gets CONFLICT.
            if (originalTx.child("refund_id").exists()) {
                service.respondError(context.context, apiKey, "CONFLICT", "Remboursement déjà demandé.")
                return
            }
            // A missing amount is refunded as 0.0 rather than rejected.
            val amount = originalTx.child("amount").getValue(Double::class.java) ?: 0.0
            val refundId = "REF_" + RandomIds.generate(12)
            val refundData = mapOf(
                "refund_id" to refundId,
                "original_txId" to originalTxId,
                "partner_id" to merchant.id,
                "amount" to amount,
                "status" to "PROCESSING",
                "timestamp" to System.currentTimeMillis()
            )
            // The refund record is written before the marker on the transaction, and each write is
            // awaited, so a step starts only after the previous one completes.
            service.db.getReference("refund_requests").child(refundId).setValue(refundData).await()
            dbRef.child("refund_id").setValue(refundId).await()
            val url = merchant.callbackUrl
            // The webhook is sent only when the partner has a callback URL, and it is sent before
            // the response.
            if (url != null) {
                val event = JSONObject()
                event.put("event", "refund.processing")
                event.put("data", JSONObject(refundData))
                WebhookNotifier.send(url, event)
            }
            val response = JSONObject()
            response.put("status", "success")
            response.put("message", "Demande de remboursement initiée")
            response.put("data", JSONObject(refundData))
            service.respondEncrypted(context.context, apiKey, response)
        } catch (_: Exception) {
            service.respondError(context.context, apiKey, "BAD_REQUEST", "Identifiant de transaction manquant ou invalide.")
        }
    }
}
