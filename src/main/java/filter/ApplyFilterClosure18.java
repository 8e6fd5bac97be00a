/*
 * Keeps no state; construction only calls init, whose body is empty.
 */
package filter;

class ApplyFilterClosure18
{
  ApplyFilterClosure18()
  {
    init();
  }

  private final void init()
  {
  }
}
