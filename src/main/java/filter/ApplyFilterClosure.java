/*
 * Keeps no state; construction only calls init, whose body is empty.
 */
package filter;

class ApplyFilterClosure
{
  ApplyFilterClosure()
  {
    init();
  }

  private final void init()
  {
  }
}
