/*
 * Keeps a lazily created single instance that holds PromptRequests in first-in, first-out order in
 * a Vector.
 */
package marketdata;

import java.util.Vector;

import contract.PromptRequest;

public class ResponseQueue
{
    private static ResponseQueue instance;
    private Vector items = new Vector();

    public static ResponseQueue getInstance()
    {
        if (ResponseQueue.instance == null)
        {
            ResponseQueue.instance = new ResponseQueue();
        }

        return ResponseQueue.instance;
    }

    public void enqueue(PromptRequest request)
    {
        items.addElement(request);
    }

    public PromptRequest peek()
    {
        return (items.isEmpty() ? null : (PromptRequest) items.elementAt(0));
    }

    public boolean dequeue()
    {
        boolean out = false;
        if (!items.isEmpty())
        {
            items.removeElementAt(0);
        }

        // Returns true only when items remain after the removal. With two requests queued, the
        // first dequeue returns true and the second returns false.
        return (!items.isEmpty() ? true : out);
    }
}
