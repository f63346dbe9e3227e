/*
 * Most methods are synchronized on the instance, so phase, the three flags and generation change
 * together. A caller takes a number from beginRebuild or currentGeneration and passes it back to
 * markUpstreamReady and the clear methods, which act only while it still equals the counter. After
 * a newer rebuild or stop, calls carrying an older number have no effect. Idle, Stopping and
 * Failed count as not running in matchesActive, isCurrent and snapshot.
 */
package app.vpn;

/** Tracks the tunnel lifecycle phase; a rebuild or stop of a running tunnel bumps the generation counter. */
public final class TunnelStateMachine {
    public TunnelPhase phase = TunnelPhase.Idle;
    public boolean active;
    public boolean upstreamReady;
    public boolean tunnelReady;
    public long generation;

    public final synchronized long beginRebuild(boolean keepActive) {
        // From Idle, Stopping or Failed nothing changes and the current number is returned, so
        // generation 4 while Idle returns 4. Only a running phase starts a rebuild.
        if (kotlin.collections.ArraysKt.toSet(new TunnelPhase[]{TunnelPhase.Idle, TunnelPhase.Stopping, TunnelPhase.Failed}).contains(this.phase)) {
            return this.generation;
        }
        // For example, generation 4 in UpstreamReady becomes 5 and 5 is returned, so work tagged 4
        // no longer passes matchesActive.
        long newGeneration = ++this.generation;
        this.phase = TunnelPhase.Rebuilding;
        this.upstreamReady = false;
        this.tunnelReady = false;
        // With keepActive true, active is left as it was.
        if (!keepActive) {
            this.active = false;
        }
        return newGeneration;
    }

    public final synchronized boolean requestStop() {
        TunnelPhase current = this.phase;
        // A second stop while already stopping returns false and leaves generation unchanged.
        if (current == TunnelPhase.Stopping) {
            return false;
        }
        // Idle with every flag false means there is nothing to stop. Idle with any flag still set,
        // or Failed, still gets a new generation and moves to Stopping. The flags are not cleared
        // here.
        if (current == TunnelPhase.Idle && !this.active && !this.upstreamReady && !this.tunnelReady) {
            return false;
        }
        this.generation += 1L;
        this.phase = TunnelPhase.Stopping;
        return true;
    }

    /**
     * This method is not synchronized itself. markUpstreamReady calls it while holding the lock,
     * and isCurrent offers the same test under the lock.
     */
    public final boolean matchesActive(long expectedGeneration) {
        return expectedGeneration == this.generation && !kotlin.collections.ArraysKt.toSet(new TunnelPhase[]{TunnelPhase.Idle, TunnelPhase.Stopping, TunnelPhase.Failed}).contains(this.phase);
    }

    public final synchronized boolean markUpstreamReady(long expectedGeneration) {
        // This succeeds once per generation. For example, with generation 5 in Rebuilding,
        // markUpstreamReady(5) returns true and moves to UpstreamReady. A second call returns
        // false because the flag is set, and markUpstreamReady(4) returns false.
        if (matchesActive(expectedGeneration) && !this.upstreamReady) {
            this.upstreamReady = true;
            this.phase = TunnelPhase.UpstreamReady;
            return true;
        }
        return false;
    }

    public final synchronized long currentGeneration() {
        return this.generation;
    }

    public final synchronized boolean isCurrent(long expectedGeneration) {
        return expectedGeneration == this.generation && !kotlin.collections.ArraysKt.toSet(new TunnelPhase[]{TunnelPhase.Idle, TunnelPhase.Stopping, TunnelPhase.Failed}).contains(this.phase);
    }

    public final synchronized void clearTunnelReady(long expectedGeneration) {
        // Only the number is compared, not the phase, so the three clear methods still act while
        // Stopping or Failed when the generation matches.
        if (expectedGeneration == this.generation) {
            this.tunnelReady = false;
        }
    }

    public final synchronized void clearActive(long expectedGeneration) {
        if (expectedGeneration == this.generation) {
            this.active = false;
        }
    }

    public final synchronized void clearUpstreamReady(long expectedGeneration) {
        if (expectedGeneration == this.generation) {
            this.upstreamReady = false;
        }
    }

    public final synchronized TunnelStateSnapshot snapshot() {
        TunnelPhase currentPhase = this.phase;
        boolean currentActive = this.active;
        boolean currentUpstreamReady = this.upstreamReady;
        boolean currentTunnelReady = this.tunnelReady;
        // running and stopping come from the same phase read under the lock, so a snapshot never
        // shows both as true.
        boolean running = !kotlin.collections.ArraysKt.toSet(new TunnelPhase[]{TunnelPhase.Idle, TunnelPhase.Stopping, TunnelPhase.Failed}).contains(this.phase);
        boolean stopping = this.phase == TunnelPhase.Stopping;
        long currentGeneration = this.generation;
        return new TunnelStateSnapshot(currentPhase, currentActive, currentUpstreamReady, currentTunnelReady, running, stopping, currentGeneration);
    }
}
