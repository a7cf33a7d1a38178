package app.vpn;

import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

import app.connect.PreparedVpnProfile;

import com.drarirel.app.vpn.SmartConnectEngine;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Ref;

/** Reference to the local tryProfile function of SmartConnectEngine.connectLocked. */
public final class TryProfileFunction extends FunctionReferenceImpl implements Function3 {
    public final int selector;
    public final String $serverName;
    public final Ref.LongRef $elapsedRef;
    /**
     * The Ref cells are shared mutable boxes. Every call reads and changes the same elapsed, retry
     * and flag values as the enclosing connectLocked.
     */
    public final Ref.IntRef $retryRef;
    public final Ref.BooleanRef $failedRef;
    public final Ref.BooleanRef $handledRef;
    public final Set $triedSet;
    public final boolean $autoMode;
    public final SmartConnectEngine this$0;
    public final NetworkType $networkType;
    public final Ref.BooleanRef $flagRef;

    public TryProfileFunction(String serverName, Ref.LongRef elapsedRef, Ref.IntRef retryRef, Ref.BooleanRef failedRef, Ref.BooleanRef handledRef, LinkedHashSet triedSet, boolean autoMode, SmartConnectEngine smartConnectEngine, NetworkType networkType, Ref.BooleanRef flagRef) {
        // The name and signature strings describe connectLocked$tryProfile. Keep them in step with
        // its parameter list if that changes.
        super(3, Intrinsics.Kotlin.class, "tryProfile", "connectLocked$tryProfile(Ljava/lang/String;Lkotlin/jvm/internal/Ref$LongRef;Lkotlin/jvm/internal/Ref$IntRef;Lkotlin/jvm/internal/Ref$BooleanRef;Lkotlin/jvm/internal/Ref$BooleanRef;Ljava/util/Set;ZLcom/drarirel/app/vpn/SmartConnectEngine;Lcom/drarirel/app/vpn/NetworkType;Lkotlin/jvm/internal/Ref$BooleanRef;Lcom/drarirel/app/data/PreparedVpnProfile;ZLkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0);
        // This constructor fixes selector at 3, so invoke takes the default branch, which casts
        // triedSet to LinkedHashSet.
        this.selector = 3;
        this.$serverName = serverName;
        this.$elapsedRef = elapsedRef;
        this.$retryRef = retryRef;
        this.$failedRef = failedRef;
        this.$handledRef = handledRef;
        this.$triedSet = triedSet;
        this.$autoMode = autoMode;
        this.this$0 = smartConnectEngine;
        this.$networkType = networkType;
        this.$flagRef = flagRef;
    }

    /**
     * Selectors 0 to 2 pass triedSet as a plain Set. Any other selector casts it to LinkedHashSet
     * and throws ClassCastException for other Set types.
     */
    public TryProfileFunction(String serverName, Ref.LongRef elapsedRef, Ref.IntRef retryRef, Ref.BooleanRef failedRef, Ref.BooleanRef handledRef, Set triedSet, boolean autoMode, SmartConnectEngine smartConnectEngine, NetworkType networkType, Ref.BooleanRef flagRef, int selector) {
        super(3, Intrinsics.Kotlin.class, "tryProfile", "connectLocked$tryProfile(Ljava/lang/String;Lkotlin/jvm/internal/Ref$LongRef;Lkotlin/jvm/internal/Ref$IntRef;Lkotlin/jvm/internal/Ref$BooleanRef;Lkotlin/jvm/internal/Ref$BooleanRef;Ljava/util/Set;ZLcom/drarirel/app/vpn/SmartConnectEngine;Lcom/drarirel/app/vpn/NetworkType;Lkotlin/jvm/internal/Ref$BooleanRef;Lcom/drarirel/app/data/PreparedVpnProfile;ZLkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0);
        this.selector = selector;
        this.$serverName = serverName;
        this.$elapsedRef = elapsedRef;
        this.$retryRef = retryRef;
        this.$failedRef = failedRef;
        this.$handledRef = handledRef;
        this.$triedSet = triedSet;
        this.$autoMode = autoMode;
        this.this$0 = smartConnectEngine;
        this.$networkType = networkType;
        this.$flagRef = flagRef;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        // obj is the profile, and obj2 is a Boolean that is unboxed, so null throws. obj3 is the
        // continuation.
        switch (this.selector) {
            case 0:
            case 1:
            case 2:
                return SmartConnectEngine.connectLocked$tryProfile(this.$serverName, this.$elapsedRef, this.$retryRef, this.$failedRef, this.$handledRef, this.$triedSet, this.$autoMode, this.this$0, this.$networkType, this.$flagRef, (PreparedVpnProfile) obj, ((Boolean) obj2).booleanValue(), (Continuation) obj3);
            default:
                return SmartConnectEngine.connectLocked$tryProfile(this.$serverName, this.$elapsedRef, this.$retryRef, this.$failedRef, this.$handledRef, (LinkedHashSet) this.$triedSet, this.$autoMode, this.this$0, this.$networkType, this.$flagRef, (PreparedVpnProfile) obj, ((Boolean) obj2).booleanValue(), (Continuation) obj3);
        }
    }
}
