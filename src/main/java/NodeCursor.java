/**
 * Pool as a circular list around the sentinel in sentinelNode; the list is empty when the sentinel
 * links to itself.
 */
public final class NodeCursor {
    private PoolNode sentinelNode;
    private int refillCount;

    public NodeCursor(PoolNode template, int initialCount, int refillCount) {
        this.sentinelNode = template;
        template.prev = this.sentinelNode;
        template.next = this.sentinelNode;

        // initialCount nodes are created up front; refillCount is the refill batch size once the
        // list runs empty.
        for(int i = 0; i < initialCount; ++i) {
            template.create().linkTo(this.sentinelNode);
        }

        this.refillCount = refillCount;
    }

    public final PoolNode nextNode() {
        if(this.sentinelNode.equals(this.sentinelNode.next)) {
            for(int i = 0; i < this.refillCount; ++i) {
                this.sentinelNode.create().linkTo(this.sentinelNode);
            }
        }

        // The node after the sentinel is detached and handed out; recycle links it back.
        PoolNode result = this.sentinelNode.next;
        result.unlink();
        return result;
    }

    public final void recycle(PoolNode node) {
        node.linkTo(this.sentinelNode);
    }
}
