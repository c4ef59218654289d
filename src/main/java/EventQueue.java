/**
 * Keeps a static queue of timed events in a ring buffer made of three parallel arrays, where one
 * slot index holds an event id, its due time and an optional owning Actor. Pending entries sit
 * between head and tail, sorted by due time, and entries with equal times keep their insertion
 * order. The clock moves only through advanceClock, and pauseClock and restoreClock set it aside
 * and bring it back. popDue takes the earliest entry once the clock reaches it and hands it to its
 * owner. insertEvent grows the arrays when they fill, while rescheduleEvent and cancelEvent move
 * or remove entries and keep the order intact.
 */
public final class EventQueue
{
	private static short[] ids = new short[20];
	private static long[] times = new long[20];
	private static Actor[] owners = new Actor[20];
	/**
	 * head is the empty slot just before the earliest entry and tail the empty slot just past the
	 * latest, so the queue is empty when head + 1 wraps to tail and full when tail == head;
	 * starting mid-array leaves room to grow in both directions.
	 */
	private static int head = 10;
	private static int tail = 10 + 1;
	private static long clock;
	private static long savedClock;

	public static void restoreClock()
	{
		clock = savedClock;
	}

	public static void pauseClock()
	{
		// Events inserted while paused get due times counted from zero, because dueTime is clock +
		// delay.
		savedClock = clock;
		clock = 0L;
	}

	public static void clearAll()
	{
		// Puts head back in the middle of the array, e.g. 20 >> 1 = 10 with tail 11, or head 20
		// after one growth to 40 slots.
		tail = (head = ids.length >> 1) + 1;

		for(int index = 0; index < ids.length; ++index)
		{
			owners[index] = null;
			ids[index] = -1;
			times[index] = 0L;
		}

	}

	public static void advanceClock(long elapsed)
	{
		clock += elapsed;
	}

	public static short popDue()
	{
		short id = -1;
		int index;
		// Nothing is removed unless the earliest entry is due, so -1 means either an empty queue
		// or no event due yet.
		if((index = wrapIndex(head + 1)) != tail && times[index] <= clock)
		{
			id = ids[index];
			times[index] = 0L;
			// The slot is consumed and the owner cleared before dispatch, so dispatchEvent can
			// schedule new events safely; an ownerless id is only returned to the caller.
			head = index;
			if(owners[index] != null)
			{
				Actor owner = owners[index];
				owners[index] = null;
				owner.dispatchEvent(id);
			}
		}

		return id;
	}

	public static void scheduleNow(short id)
	{
		insertEvent(id, 0L, null);
	}

	public static void scheduleAfter(short id, long delay)
	{
		insertEvent(id, delay, null);
	}

	public static void scheduleFor(short id, Actor owner)
	{
		insertEvent(id, 0L, owner);
	}

	/**
	 * Places the event at clock + delay by binary search, then shifts whichever side the first
	 * probe pointed to, either the later entries towards the tail or the earlier ones towards the
	 * head.
	 */
	public static void insertEvent(short id, long delay, Actor owner)
	{
		if(tail == head)
		{
			// Ring buffer is full: grow it and lay the entries out from slot 10
			short[] newIds = new short[ids.length + 20];
			long[] newTimes = new long[ids.length + 20];
			Actor[] newOwners = new Actor[ids.length + 20];
			// Copying starts at the oldest entry and wraps the source, so 19 entries in a full
			// 20-slot buffer land in slots 10..28 of the 40-slot one, with head 9 and tail 29.
			int target = 10;
			int source = head + 1;

			while(target < 10 + ids.length)
			{
				if(source >= ids.length)
				{
					source -= ids.length;
				}

				newIds[target] = ids[source];
				newTimes[target] = times[source];
				newOwners[target] = owners[source];
				++target;
				++source;
			}

			head = 9;
			tail = 9 + ids.length;
			ids = newIds;
			times = newTimes;
			owners = newOwners;
		}

		int slot = -1;
		long dueTime = clock + delay;
		int low = head + 1;
		int high = tail - 1;
		// The search uses unwrapped positions. If the range wraps (e.g. 20 slots, head 17, tail 3
		// gives low 18, high 2), high becomes 22, and wrapIndex maps each probe back. An empty
		// queue gives low - high == 1 and skips the search.
		if(low - high > 1)
		{
			high += ids.length;
		}

		// Set when the first probe shows the new event belongs in the front half
		boolean atFront = false;
		boolean firstProbe = true;

		// Binary search over the pending events, which are kept ordered by due time
		while(slot == -1 && low <= high)
		{
			// Addition binds tighter than the shift, so this is (low + high) / 2.
			int middle = low + high >> 1;
			if(dueTime == times[wrapIndex(middle)])
			{
				slot = wrapIndex(middle);
			}
			else if(dueTime < times[wrapIndex(middle)])
			{
				high = middle - 1;
				if(firstProbe)
				{
					atFront = true;
				}
			}
			else
			{
				low = middle + 1;
			}

			firstProbe = false;
		}

		if(slot != -1)
		{
			boolean moved = false;

			// The search may land anywhere in a run of equal times, so it walks to the slot after
			// the run, putting the new event behind the older events that share its due time.
			while(slot != tail && times[slot] == dueTime)
			{
				slot = wrapIndex(slot + 1);
				moved = true;
			}

			if(atFront && moved)
			{
				// Shifting towards the head moves slot's own entry down one, so stepping back to
				// the last equal entry keeps the new event after it.
				slot = wrapIndex(slot - 1);
			}
		}
		else
		{
			// low is the first position with a later time. Example: times 5, 9, 12 at slots
			// 11..13, inserting 7: the first probe hits 9 (atFront), the next hits 5, low = 12; 7
			// < 9 moves slot to 11, 5 shifts to 10 and 7 takes 11.
			slot = wrapIndex(low);
			if(atFront && dueTime < times[slot])
			{
				slot = wrapIndex(slot - 1);
			}
		}

		if(!atFront)
		{
			// Shift the later events one step towards the tail
			for(int position = tail; position != slot; position--)
			{
				int previous = wrapIndex(position - 1);
				ids[position] = ids[previous];
				times[position] = times[previous];
				owners[position] = owners[previous];
				// Setting position to the length makes the decrement land on the last index,
				// wrapping the walk backwards.
				if(position == 0)
				{
					position = ids.length;
				}
			}

			tail = wrapIndex(tail + 1);
		}
		else
		{
			// Shift the earlier events one step towards the head
			for(int position = head; position != slot; position++)
			{
				int next = wrapIndex(position + 1);
				ids[position] = ids[next];
				times[position] = times[next];
				owners[position] = owners[next];
				if(position == ids.length - 1)
				{
					// -1 becomes 0 after the increment, wrapping the walk forwards.
					position = -1;
				}
			}

			head = wrapIndex(head - 1);
		}

		ids[slot] = id;
		times[slot] = dueTime;
		owners[slot] = owner;
	}

	/**
	 * Matches both id and owner by reference, so a null owner matches only ownerless entries. If
	 * nothing matches, the event is inserted fresh. Otherwise only the due time changes, and swaps
	 * move the entry until it is back in order.
	 */
	public static void rescheduleEvent(short id, long delay, Actor owner)
	{
		int slot = -1;
		int first = head + 1;
		int last = tail - 1;
		if(first - last > 1)
		{
			last += ids.length;
		}

		for(int position = first; slot == -1 && position <= last; ++position)
		{
			int index = wrapIndex(position);
			if(ids[index] == id && owners[index] == owner)
			{
				slot = index;
			}
		}

		if(slot == -1)
		{
			insertEvent(id, delay, owner);
		}
		else
		{
			long dueTime = clock + delay;
			times[slot] = dueTime;

			// Bubble the entry towards the head while it is due earlier
			int front = wrapIndex(first);
			int previous;
			for(; slot != front && times[slot] < times[wrapIndex(slot - 1)]; slot = previous)
			{
				previous = wrapIndex(slot - 1);
				times[slot] = times[previous];
				ids[slot] = ids[previous];
				owners[slot] = owners[previous];
				times[previous] = dueTime;
				ids[previous] = id;
				owners[previous] = owner;
			}

			// Bubble the entry towards the tail while it is due later
			int back = wrapIndex(last);
			int next;
			for(; slot != back && times[slot] > times[wrapIndex(slot + 1)]; slot = next)
			{
				next = wrapIndex(slot + 1);
				times[slot] = times[next];
				ids[slot] = ids[next];
				owners[slot] = owners[next];
				times[next] = dueTime;
				ids[next] = id;
				owners[next] = owner;
			}

		}
	}

	/**
	 * Removes the earliest entry with this id whatever its owner, closes the gap by copying each
	 * later slot down one (the last copy reads the empty tail slot), and returns false if none
	 * matched.
	 */
	public static boolean cancelEvent(short id)
	{
		int found = -1;
		int first = head + 1;
		int last = tail - 1;
		if(first - last > 1)
		{
			last += ids.length;
		}

		for(int position = first; found == -1 && position <= last; ++position)
		{
			if(ids[wrapIndex(position)] == id)
			{
				found = position;
			}
		}

		if(found != -1)
		{
			for(int position = found; position <= last; ++position)
			{
				int target = wrapIndex(position);
				int source = wrapIndex(position + 1);
				ids[target] = ids[source];
				times[target] = times[source];
				owners[target] = owners[source];
			}

			tail = wrapIndex(tail - 1);
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Corrects at most one array length, e.g. with 20 slots 22 becomes 2 and -1 becomes 19, which
	 * is all the callers need.
	 */
	private static int wrapIndex(int index)
	{
		int wrapped = index;
		if(index >= ids.length)
		{
			wrapped = index - ids.length;
		}
		else if(index < 0)
		{
			wrapped = index + ids.length;
		}

		return wrapped;
	}
}
