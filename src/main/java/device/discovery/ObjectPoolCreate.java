/*
 * Factory callback the pool calls to build each new pooled object.
 */
package device.discovery;

public interface ObjectPoolCreate
{
    Object createObject();
}
