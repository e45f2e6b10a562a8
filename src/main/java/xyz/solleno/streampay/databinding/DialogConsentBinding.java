/*
 * Binds the dialog_consent layout: a LinearLayout root with two buttons, two text views, a
 * MaterialSwitch and a text input. Construction goes through inflate or bind only, because the
 * constructor is private. bind either resolves all six children by id or throws
 * NullPointerException naming the first one it cannot find. Callers therefore get either a
 * complete binding, with every field non-null, or an exception, and never a partial binding.
 */
package xyz.solleno.streampay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;

import xyz.solleno.streampay.R;

public final class DialogConsentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnApprove;

  @NonNull
  public final MaterialButton btnDeny;

  @NonNull
  public final TextView consentAmount;

  @NonNull
  public final MaterialSwitch consentAutopay;

  @NonNull
  public final TextInputEditText consentBudget;

  @NonNull
  public final TextView consentNetwork;

  /**
   * Private, so every instance comes from bind, which has already checked that each argument was
   * found.
   */
  private DialogConsentBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnApprove,
      @NonNull MaterialButton btnDeny, @NonNull TextView consentAmount,
      @NonNull MaterialSwitch consentAutopay, @NonNull TextInputEditText consentBudget,
      @NonNull TextView consentNetwork) {
    this.rootView = rootView;
    this.btnApprove = btnApprove;
    this.btnDeny = btnDeny;
    this.consentAmount = consentAmount;
    this.consentAutopay = consentAutopay;
    this.consentBudget = consentBudget;
    this.consentNetwork = consentNetwork;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogConsentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is always inflated detached (attachToRoot false), so the returned view is the
   * dialog's root itself; addView then attaches it only when asked. If attachToParent is true,
   * parent must not be null.
   */
  @NonNull
  public static DialogConsentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_consent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogConsentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in a fixed order: btn_approve, btn_deny, consent_amount, consent_autopay,
    // consent_budget, consent_network. For example, if consent_autopay is absent, id holds
    // R.id.consent_autopay at the break, and the last two ids are never searched.
    missingId: {
      id = R.id.btn_approve;
      MaterialButton btnApprove = ViewBindings.findChildViewById(rootView, id);
      if (btnApprove == null) {
        break missingId;
      }

      id = R.id.btn_deny;
      MaterialButton btnDeny = ViewBindings.findChildViewById(rootView, id);
      if (btnDeny == null) {
        break missingId;
      }

      id = R.id.consent_amount;
      TextView consentAmount = ViewBindings.findChildViewById(rootView, id);
      if (consentAmount == null) {
        break missingId;
      }

      id = R.id.consent_autopay;
      // The found view is assigned as a MaterialSwitch, so a view of another class under this id
      // fails with ClassCastException instead of returning null.
      MaterialSwitch consentAutopay = ViewBindings.findChildViewById(rootView, id);
      if (consentAutopay == null) {
        break missingId;
      }

      id = R.id.consent_budget;
      TextInputEditText consentBudget = ViewBindings.findChildViewById(rootView, id);
      if (consentBudget == null) {
        break missingId;
      }

      id = R.id.consent_network;
      TextView consentNetwork = ViewBindings.findChildViewById(rootView, id);
      if (consentNetwork == null) {
        break missingId;
      }

      // All six children were found; the root is cast to LinearLayout to match the field and the
      // type returned by getRoot.
      return new DialogConsentBinding((LinearLayout) rootView, btnApprove, btnDeny, consentAmount,
          consentAutopay, consentBudget, consentNetwork);
    }
    // The message carries the resource name of the missing id rather than its raw integer, which
    // makes a layout mismatch easy to trace.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
