package util;

import core.Element;

import java.io.IOException;

/**
 * This interface can be use to present a common interface to memory based and
 * file based queues.
 *
 * The <code>put</code> and <code>next</code> are natural methods for adding
 * and removing elements from a queue.  The <code>peek</code> methods are used
 * to sneak a peek at the <code>next</code> element(s).  A consumer could
 * process events without removing them from the queue by counting how many
 * events it has processed and only removes them from the queue when the
 * processing is complete.
 */
public interface Queue
{
        int count();

        void put(Element putElement)
            throws IOException;

        Element peek()
            throws IOException;

        /**
         * nth counts from the head: peek(0) is the element next() would return. Nothing is
         * removed.
         */
        Element peek(int nth)
            throws IOException;

        Element next()
            throws IOException;

        void clear();
}
