/*
 * Keeps no state; construction only calls init, whose body is empty.
 */
package filter;

class ApplyFilterClosure3
{
  ApplyFilterClosure3()
  {
    init();
  }

  private final void init()
  {
  }
}
