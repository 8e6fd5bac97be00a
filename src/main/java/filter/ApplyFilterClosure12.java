/*
 * Keeps no state; construction only calls init, whose body is empty.
 */
package filter;

class ApplyFilterClosure12
{
  ApplyFilterClosure12()
  {
    init();
  }

  private final void init()
  {
  }
}
