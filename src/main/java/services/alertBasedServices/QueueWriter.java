/*
 * Contract for components that write a named queue and shut down.
 */
package services.alertBasedServices;

public interface QueueWriter
{
  public boolean writeQueue(String queueName) throws InterruptedException;
  public void shutdown();
}
