package net.zenvalin.android.client.common;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * stack of background tasks; the oldest task is dropped once the stack grows past its maximum size
 *
 */
public class TaskStack {

	private Stack tasks = new Stack();

	private int maxSize = 50; //  maximum stack size
	
	/**
	 * when we need to start from scratch
	 */
	public void clear() { tasks.clear(); }
	
	/**
	 * pushes a task; null is ignored
	 * 
	 * @param task
	 */
	public void push(BackgroundTask task) {
		if (task == null) return;
		
		// Trims only when size exceeds 50, so the stack holds at most 51. At 51 the oldest goes,
		// then the push brings it back to 51.
		if (tasks.size() > maxSize) tasks.remove(0); // remove oldest
		
		// ensure last is first
		tasks.push(task);
		
	}
	
	/**
	 * may return null if no tasks left
	 * @return
	 */
	public BackgroundTask pop() { BackgroundTask ret = null; try { ret = (BackgroundTask) tasks.pop();  } catch (EmptyStackException ignore) { }  return ret;  }
	
	/**
	 * Removes the first task equal to ref and returns false if none is found.
	 */
	public boolean remove(BackgroundTask ref) { return tasks.remove(ref); }
	
	/**
	 * Like pop, this returns null on an empty stack, but it also prints a stack trace.
	 */
	public BackgroundTask peek() { 
		
		BackgroundTask retVal = null;
		
		try
		{
			retVal = (BackgroundTask) tasks.peek();
		}
		
		catch (EmptyStackException e)
		{
			e.printStackTrace();
			retVal = null;
		}
		
		return retVal;
		
	}
	
}
