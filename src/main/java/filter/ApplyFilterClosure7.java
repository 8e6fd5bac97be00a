/*
 * Keeps no state; construction only calls init, whose body is empty.
 */
package filter;

class ApplyFilterClosure7
{
  ApplyFilterClosure7()
  {
    init();
  }

  private final void init()
  {
  }
}
