/**
 * Pool as a circular list around the sentinel in current; the list is empty when the sentinel
 * links to itself.
 */
public final class NodeCursor {
    private PoolNode current;
    private int count;

    public NodeCursor(PoolNode template, int poolOffset, int poolSize) {
        this.current = template;
        template.prev = this.current;
        template.next = this.current;

        // poolOffset nodes are created up front; poolSize is the refill batch size once the list
        // runs empty.
        for(int i = 0; i < poolOffset; ++i) {
            template.create().linkTo(this.current);
        }

        this.count = poolSize;
    }

    public final PoolNode nextNode() {
        if(this.current.equals(this.current.next)) {
            for(int i = 0; i < this.count; ++i) {
                PoolNode node = this.current.create();
                node.linkTo(this.current);
            }
        }

        // The node after the sentinel is detached and handed out; recycle links it back.
        PoolNode result = this.current.next;
        result.unlink();
        return result;
    }

    public final void recycle(PoolNode node) {
        node.linkTo(this.current);
    }
}
