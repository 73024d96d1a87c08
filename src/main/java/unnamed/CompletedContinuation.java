/*
 * Immutable record of a resumed continuation's result, together with an optional cancel handler,
 * cancellation callback, idempotent-resume token and cancellation cause. equals and hashCode
 * compare all five fields. copy$default builds a variant from an existing instance. The mask
 * constructor lets callers drop selected arguments by bit.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public final class CompletedContinuation {
    public final Object result;
    public final CancelHandler cancelHandler;
    public final CancelCallback onCancellation;
    public final Object idempotentResume;
    public final Throwable cancelCause;

    public CompletedContinuation(Object result, CancelHandler cancelHandler, CancelCallback cancelCallback, CancellationException cancellationException, int mask) {
        // Set mask bits replace an argument with null: bit 2 drops the handler, bit 4 drops the
        // callback and bit 16 drops the exception, so a mask of 6 keeps only the result and the
        // cause. idempotentResume is null on every path through this constructor.
        this(result, (mask & 2) != 0 ? null : cancelHandler, (mask & 4) != 0 ? null : cancelCallback, null, (mask & 16) != 0 ? null : cancellationException);
    }

    public CompletedContinuation(Object result, CancelHandler cancelHandler, CancelCallback cancelCallback, Object idempotentResume, Throwable cancelCause) {
        this.result = result;
        this.cancelHandler = cancelHandler;
        this.onCancellation = cancelCallback;
        this.idempotentResume = idempotentResume;
        this.cancelCause = cancelCause;
    }

    // Copies the given instance; bits 2 and 16 of the mask keep its handler and cause
    public static CompletedContinuation copy$default(CompletedContinuation source, CancelHandler cancelHandler, CancellationException cancellationException, int mask) {
        Object result = source.result;
        if ((mask & 2) != 0) {
            // When bit 2 is clear, the passed handler is used even if it is null, so clearing the
            // bit is how a copy removes the handler.
            cancelHandler = source.cancelHandler;
        }
        // The callback and idempotent token always come from the source, and no mask bit can
        // replace them.
        CancelCallback cancelCallback = source.onCancellation;
        Object idempotentResume = source.idempotentResume;
        Throwable cancelCause = (mask & 16) != 0 ? source.cancelCause : cancellationException;
        return new CompletedContinuation(result, cancelHandler, cancelCallback, idempotentResume, cancelCause);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CompletedContinuation)) {
            return false;
        }
        CompletedContinuation other = (CompletedContinuation) obj;
        // Two instances are equal only when all five fields match pairwise, the same fields that
        // hashCode folds in.
        return EqualityUtil.areEqual(this.result, other.result) && EqualityUtil.areEqual(this.cancelHandler, other.cancelHandler) && EqualityUtil.areEqual(this.onCancellation, other.onCancellation) && EqualityUtil.areEqual(this.idempotentResume, other.idempotentResume) && EqualityUtil.areEqual(this.cancelCause, other.cancelCause);
    }

    @Override
    public final int hashCode() {
        Object result = this.result;
        // Fields are folded in a fixed order with a multiplier of 31, and a null field counts as
        // 0, so reordering the steps changes every hash value.
        int hashResult = (result == null ? 0 : result.hashCode()) * 31;
        CancelHandler cancelHandler = this.cancelHandler;
        int hashHandler = (hashResult + (cancelHandler == null ? 0 : cancelHandler.hashCode())) * 31;
        CancelCallback cancelCallback = this.onCancellation;
        int hashCallback = (hashHandler + (cancelCallback == null ? 0 : cancelCallback.hashCode())) * 31;
        Object idempotentResume = this.idempotentResume;
        int hashResume = (hashCallback + (idempotentResume == null ? 0 : idempotentResume.hashCode())) * 31;
        Throwable cancelCause = this.cancelCause;
        return hashResume + (cancelCause != null ? cancelCause.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "CompletedContinuation(result=" + this.result + ", cancelHandler=" + this.cancelHandler + ", onCancellation=" + this.onCancellation + ", idempotentResume=" + this.idempotentResume + ", cancelCause=" + this.cancelCause + ')';
    }
}
