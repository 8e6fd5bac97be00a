/*
 * Keeps no state; construction only calls init, whose body is empty.
 */
package filter;

class ApplyFilterClosure4
{
  ApplyFilterClosure4()
  {
    init();
  }

  private final void init()
  {
  }
}
