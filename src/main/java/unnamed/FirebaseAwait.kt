package unnamed

import com.google.android.gms.tasks.Task
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.google.firebase.database.ValueEventListener
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

// These resume on the thread that completes the call, never on the main looper: the service calls them from background threads.

suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { continuation ->
    addOnCompleteListener(Executor(Runnable::run)) {
        // A failed task's exception is rethrown from await in the awaiting coroutine.
        if (it.isSuccessful) continuation.resume(it.result) else continuation.resumeWithException(it.exception!!)
    }
}

suspend fun DatabaseReference.awaitSingleValue(): DataSnapshot = suspendCancellableCoroutine { continuation ->
    addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) = continuation.resume(snapshot)
        // Only the database error's message is kept in the exception.
        override fun onCancelled(error: DatabaseError) = continuation.resumeWithException(RuntimeException(error.message))
    })
}

class TransactionResult(val committed: Boolean)

suspend fun DatabaseReference.awaitTransaction(handler: Transaction.Handler): TransactionResult = suspendCancellableCoroutine { continuation ->
    runTransaction(object : Transaction.Handler by handler {
        override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {
            handler.onComplete(error, committed, currentData)
            // An abort is not an error: it resumes with committed false.
            if (error != null) continuation.resumeWithException(RuntimeException(error.message))
            else continuation.resume(TransactionResult(committed))
        }
    })
}

/** Sets a wallet {balance, last_updated} to the balance that newBalance gives, or aborts where it gives null. */
abstract class WalletRecord(val amount: Double, val lastUpdated: Long) : Transaction.Handler {
    abstract fun newBalance(balance: Double): Double?

    override fun doTransaction(currentData: MutableData): Transaction.Result {
        // A missing balance reads as 0.0, so a wallet that does not exist yet can be credited. A
        // null from newBalance aborts with nothing written. Firebase may call doTransaction more
        // than once as the server value changes, so newBalance must stay free of side effects.
        val balance = newBalance(currentData.child("balance").getValue(Double::class.java) ?: 0.0) ?: return Transaction.abort()
        currentData.child("balance").value = balance
        // last_updated takes this record's time on every committed change.
        currentData.child("last_updated").value = lastUpdated
        return Transaction.success(currentData)
    }

    override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {}
}

/** Debits the wallet when its balance covers the amount. */
class TransferDebitRecord(amount: Double, lastUpdated: Long) : WalletRecord(amount, lastUpdated) {
    /**
     * Example: balance 100 and amount 30 give 70. Amount 101 gives null, and the debit aborts.
     */
    override fun newBalance(balance: Double) = if (balance >= amount) balance - amount else null
}

/** Credits the wallet; one that does not exist starts at 0. */
class TransferCreditRecord(amount: Double, lastUpdated: Long) : WalletRecord(amount, lastUpdated) {
    /**
     * Example: a new wallet credited 30 goes from 0 to 30.
     */
    override fun newBalance(balance: Double) = balance + amount
}
