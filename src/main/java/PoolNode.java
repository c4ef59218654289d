/**
 * A node of a NodeCursor pool: a circular doubly linked list around the pool's sentinel. create
 * makes a fresh node of the same class, so the sentinel doubles as the template.
 */
public abstract class PoolNode {
    public PoolNode prev;
    public PoolNode next;

    public abstract PoolNode create();

    /** Links this node in just before anchor, that is at the end of anchor's ring. */
    public final void linkTo(PoolNode anchor) {
        this.prev = anchor.prev;
        this.next = anchor;
        anchor.prev.next = this;
        anchor.prev = this;
    }

    public final void unlink() {
        if (this.prev != null) {
            this.prev.next = this.next;
        }
        if (this.next != null) {
            this.next.prev = this.prev;
        }
        this.prev = null;
        this.next = null;
    }
}
