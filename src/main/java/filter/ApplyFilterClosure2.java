/*
 * Keeps no state; construction only calls init, whose body is empty.
 */
package filter;

class ApplyFilterClosure2
{
  ApplyFilterClosure2()
  {
    init();
  }

  private final void init()
  {
  }
}
