/*
 * A child form one level deeper than the form that opens it, tracked under the shared session and
 * gated by the "useTrackDialog" switch. Its setLast does nothing. destroy runs once: it stops the
 * lifetime timer, calls the destroy listener, then submits a "page.destroy" event that closes this
 * dialog.
 */
package com.mirolio.appreneur;

public class NDialog extends NForm {
  protected NDialog(NForm form, String name) {
    this.origin = name;
    this.name = NLog.ifunset(name);
    this.setPrev(form);
    this.setDepth(form.depth() + 1);
    this.lifeTime = new NStopWatch(true);
    this.tracker = NTracker.instance();

    this.session = tracker.getSession();
  }

  @Override
  protected boolean isTrackEnabled() {
    return NTracker.isTrackEnabled("useTrackDialog");
  }

  @Override
  protected void setLast(NForm last) {
    // do nothing
  }

  @Override
  public void destroy() {
    // The destroyed flag turns repeat calls into no-ops, so the close event is sent once.
    if (this.destroyed) {
      return;
    }
    destroyed = true;

    lifeTime.stop();
    if (onDestroyListener != null) {
      onDestroyListener.execute(this);
    }

    this.track("page.destroy", true).formClose(this).submit();
    Debug.println("NLog.TRACK_FORM_DESTROY(" + this);
  }
}
