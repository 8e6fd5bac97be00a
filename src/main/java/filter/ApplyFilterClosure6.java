/*
 * Keeps no state; construction only calls init, whose body is empty.
 */
package filter;

class ApplyFilterClosure6
{
  ApplyFilterClosure6()
  {
    init();
  }

  private final void init()
  {
  }
}
