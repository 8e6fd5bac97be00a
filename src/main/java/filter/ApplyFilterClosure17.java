/*
 * Keeps no state; construction only calls init, whose body is empty.
 */
package filter;

class ApplyFilterClosure17
{
  ApplyFilterClosure17()
  {
    init();
  }

  private final void init()
  {
  }
}
