/*
 * Keeps no state; construction only calls init, whose body is empty.
 */
package filter;

class ApplyFilterClosure10
{
  ApplyFilterClosure10()
  {
    init();
  }

  private final void init()
  {
  }
}
