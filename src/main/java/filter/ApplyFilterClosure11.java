/*
 * Keeps no state; construction only calls init, whose body is empty.
 */
package filter;

class ApplyFilterClosure11
{
  ApplyFilterClosure11()
  {
    init();
  }

  private final void init()
  {
  }
}
