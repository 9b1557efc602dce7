package net.pelvevik.android.core.modules;

import java.util.List;

/**
 * Helper class for encapsulating a {@link List} of {@link Surface}s.
 */
public final class Surfaces implements Transferable {

  private final List<Surface> surfaceList;

  public Surfaces(List<Surface> surfaceList) {
    this.surfaceList = surfaceList;
  }

  public List<Surface> getSurfaceList() {
    // Returns the stored list itself, so callers can change the contents this object holds.
    return surfaceList;
  }
}
