/*
 * Gives final, typed references to the five required child views of the dialog_add_asset layout
 * and to its LinearLayout root. Both inflate overloads build the view tree and pass its root to
 * bind. bind looks up each child by id in a fixed order and either returns a fully populated
 * instance or throws, naming the first id it could not find. The instance never changes after
 * construction, so a caller keeps and reuses it instead of repeating the lookups.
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
import com.google.android.material.textfield.TextInputEditText;

import xyz.solleno.streampay.R;

public final class DialogAddAssetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText asaIdInput;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnOptin;

  @NonNull
  public final MaterialButton btnOptinUsdc;

  @NonNull
  public final TextView optinStatus;

  private DialogAddAssetBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText asaIdInput, @NonNull MaterialButton btnCancel,
      @NonNull MaterialButton btnOptin, @NonNull MaterialButton btnOptinUsdc,
      @NonNull TextView optinStatus) {
    this.rootView = rootView;
    this.asaIdInput = asaIdInput;
    this.btnCancel = btnCancel;
    this.btnOptin = btnOptin;
    this.btnOptinUsdc = btnOptinUsdc;
    this.optinStatus = optinStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAddAssetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false so the inflater returns the layout's own root rather than the
   * parent, which is the view bind expects; any attaching is then done by hand. Passing
   * attachToParent true needs a non-null parent, because addView is called on it.
   */
  @NonNull
  public static DialogAddAssetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_add_asset, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAddAssetBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the id before its lookup. When a lookup returns null and breaks out of the
    // labelled block, id still holds that view's id. So only the first absent view in this order
    // is reported, even if several are missing.
    missingId: {
      id = R.id.asa_id_input;
      TextInputEditText asaIdInput = ViewBindings.findChildViewById(rootView, id);
      if (asaIdInput == null) {
        break missingId;
      }

      id = R.id.btn_cancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_optin;
      MaterialButton btnOptin = ViewBindings.findChildViewById(rootView, id);
      if (btnOptin == null) {
        break missingId;
      }

      id = R.id.btn_optin_usdc;
      MaterialButton btnOptinUsdc = ViewBindings.findChildViewById(rootView, id);
      if (btnOptinUsdc == null) {
        break missingId;
      }

      id = R.id.optin_status;
      TextView optinStatus = ViewBindings.findChildViewById(rootView, id);
      if (optinStatus == null) {
        break missingId;
      }

      // Reached only when all five lookups succeed; the cast throws ClassCastException if the view
      // passed in is not a LinearLayout.
      return new DialogAddAssetBinding((LinearLayout) rootView, asaIdInput, btnCancel, btnOptin,
          btnOptinUsdc, optinStatus);
    }
    // getResourceName turns the numeric id held in id into its readable resource name for the
    // error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
