/*
 * Binds the fragment_player layout: a LinearLayout root holding a WebRTC SurfaceViewRenderer, a
 * status overlay with a spinner and label, a scrollable text log, counters, a badge, a switch and
 * a button. inflate creates the views from R.layout.fragment_player and then calls bind, which
 * resolves eleven children by id in a fixed order. If any child is missing, bind throws a
 * NullPointerException naming the first missing id, and the fields stay unassigned. If all are
 * found, one final instance holds them all. getRoot returns the root LinearLayout.
 */
package xyz.solleno.streampay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;

import org.webrtc.SurfaceViewRenderer;

import xyz.solleno.streampay.R;

public final class FragmentPlayerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnDisconnect;

  @NonNull
  public final ScrollView logScroll;

  @NonNull
  public final TextView paymentLog;

  @NonNull
  public final MaterialSwitch playerAutopayToggle;

  @NonNull
  public final TextView segmentsPaid;

  @NonNull
  public final TextView statusLabel;

  /**
   * Same class as the root but a separate view; bind finds it by R.id.status_overlay, and it does
   * not refer to rootView.
   */
  @NonNull
  public final LinearLayout statusOverlay;

  @NonNull
  public final ProgressBar statusSpinner;

  @NonNull
  public final TextView streamStatusBadge;

  @NonNull
  public final TextView totalSpent;

  /**
   * Typed as the WebRTC SurfaceViewRenderer; if the view under R.id.video_renderer is of another
   * class, the typed lookup in bind throws ClassCastException.
   */
  @NonNull
  public final SurfaceViewRenderer videoRenderer;

  /**
   * Private: instances exist only through bind, whose checks ensure all eleven references are
   * non-null.
   */
  private FragmentPlayerBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnDisconnect, @NonNull ScrollView logScroll,
      @NonNull TextView paymentLog, @NonNull MaterialSwitch playerAutopayToggle,
      @NonNull TextView segmentsPaid, @NonNull TextView statusLabel,
      @NonNull LinearLayout statusOverlay, @NonNull ProgressBar statusSpinner,
      @NonNull TextView streamStatusBadge, @NonNull TextView totalSpent,
      @NonNull SurfaceViewRenderer videoRenderer) {
    this.rootView = rootView;
    this.btnDisconnect = btnDisconnect;
    this.logScroll = logScroll;
    this.paymentLog = paymentLog;
    this.playerAutopayToggle = playerAutopayToggle;
    this.segmentsPaid = segmentsPaid;
    this.statusLabel = statusLabel;
    this.statusOverlay = statusOverlay;
    this.statusSpinner = statusSpinner;
    this.streamStatusBadge = streamStatusBadge;
    this.totalSpent = totalSpent;
    this.videoRenderer = videoRenderer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates detached so that the fragment_player root comes back, and not the parent. When
   * attachToParent is true, addView is called on parent, so parent must then be non-null.
   */
  @NonNull
  public static FragmentPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlayerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before every lookup, so a break leaves it naming the first absent view. For
    // example, with segments_paid missing, the block exits after four successful lookups, and the
    // status_label through video_renderer lookups never run.
    missingId: {
      id = R.id.btn_disconnect;
      MaterialButton btnDisconnect = ViewBindings.findChildViewById(rootView, id);
      if (btnDisconnect == null) {
        break missingId;
      }

      id = R.id.log_scroll;
      ScrollView logScroll = ViewBindings.findChildViewById(rootView, id);
      if (logScroll == null) {
        break missingId;
      }

      id = R.id.payment_log;
      TextView paymentLog = ViewBindings.findChildViewById(rootView, id);
      if (paymentLog == null) {
        break missingId;
      }

      id = R.id.player_autopay_toggle;
      MaterialSwitch playerAutopayToggle = ViewBindings.findChildViewById(rootView, id);
      if (playerAutopayToggle == null) {
        break missingId;
      }

      id = R.id.segments_paid;
      TextView segmentsPaid = ViewBindings.findChildViewById(rootView, id);
      // A null here is the only way out of the block besides the final return; every other check
      // works the same way.
      if (segmentsPaid == null) {
        break missingId;
      }

      id = R.id.status_label;
      TextView statusLabel = ViewBindings.findChildViewById(rootView, id);
      if (statusLabel == null) {
        break missingId;
      }

      id = R.id.status_overlay;
      LinearLayout statusOverlay = ViewBindings.findChildViewById(rootView, id);
      if (statusOverlay == null) {
        break missingId;
      }

      id = R.id.status_spinner;
      ProgressBar statusSpinner = ViewBindings.findChildViewById(rootView, id);
      if (statusSpinner == null) {
        break missingId;
      }

      id = R.id.stream_status_badge;
      TextView streamStatusBadge = ViewBindings.findChildViewById(rootView, id);
      if (streamStatusBadge == null) {
        break missingId;
      }

      id = R.id.total_spent;
      TextView totalSpent = ViewBindings.findChildViewById(rootView, id);
      if (totalSpent == null) {
        break missingId;
      }

      id = R.id.video_renderer;
      SurfaceViewRenderer videoRenderer = ViewBindings.findChildViewById(rootView, id);
      if (videoRenderer == null) {
        break missingId;
      }

      // Only reached when all eleven views exist; casting rootView to LinearLayout throws
      // ClassCastException if bind received a different root type.
      return new FragmentPlayerBinding((LinearLayout) rootView, btnDisconnect, logScroll,
          paymentLog, playerAutopayToggle, segmentsPaid, statusLabel, statusOverlay, statusSpinner,
          streamStatusBadge, totalSpent, videoRenderer);
    }
    // The resource name of the failed id, rather than the raw integer, goes into the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
