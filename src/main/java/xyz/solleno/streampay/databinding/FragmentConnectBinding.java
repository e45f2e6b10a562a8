/*
 * Maps the fragment_connect layout, whose root is a ScrollView, onto thirteen typed fields: three
 * inputs, six buttons, a switch and three text views. inflate creates the view tree from the
 * layout resource and always finishes through bind, so every path through this class applies the
 * same required-view check. bind walks the ids in a fixed order and stops at the first missing
 * one, and builds an instance only when every lookup has succeeded. The fields are public and
 * final, so a holder reads them directly. The references themselves can never be swapped, but the
 * views they point to stay mutable.
 */
package xyz.solleno.streampay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;

import xyz.solleno.streampay.R;

public final class FragmentConnectBinding implements ViewBinding {
  /**
   * The layout root is a ScrollView, so getRoot and the cast in bind use that type rather than a
   * plain View or LinearLayout.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView algoBalance;

  @NonNull
  public final MaterialSwitch autopayToggle;

  @NonNull
  public final MaterialButton btnAddAsset;

  @NonNull
  public final MaterialButton btnAlgoFaucet;

  @NonNull
  public final MaterialButton btnConnect;

  @NonNull
  public final MaterialButton btnRefreshBalance;

  @NonNull
  public final MaterialButton btnScanQr;

  @NonNull
  public final MaterialButton btnUsdcFaucet;

  @NonNull
  public final TextInputEditText budgetCapInput;

  @NonNull
  public final TextInputEditText sessionInput;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView usdcBalance;

  @NonNull
  public final TextView walletAddress;

  /**
   * Private; bind is the only caller, and it passes a value here only after it has checked that
   * value for null.
   */
  private FragmentConnectBinding(@NonNull ScrollView rootView, @NonNull TextView algoBalance,
      @NonNull MaterialSwitch autopayToggle, @NonNull MaterialButton btnAddAsset,
      @NonNull MaterialButton btnAlgoFaucet, @NonNull MaterialButton btnConnect,
      @NonNull MaterialButton btnRefreshBalance, @NonNull MaterialButton btnScanQr,
      @NonNull MaterialButton btnUsdcFaucet, @NonNull TextInputEditText budgetCapInput,
      @NonNull TextInputEditText sessionInput, @NonNull TextView statusText,
      @NonNull TextView usdcBalance, @NonNull TextView walletAddress) {
    this.rootView = rootView;
    this.algoBalance = algoBalance;
    this.autopayToggle = autopayToggle;
    this.btnAddAsset = btnAddAsset;
    this.btnAlgoFaucet = btnAlgoFaucet;
    this.btnConnect = btnConnect;
    this.btnRefreshBalance = btnRefreshBalance;
    this.btnScanQr = btnScanQr;
    this.btnUsdcFaucet = btnUsdcFaucet;
    this.budgetCapInput = budgetCapInput;
    this.sessionInput = sessionInput;
    this.statusText = statusText;
    this.usdcBalance = usdcBalance;
    this.walletAddress = walletAddress;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so no container supplies layout params to the root and nothing is
   * attached; the caller decides where the root goes.
   */
  @NonNull
  public static FragmentConnectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToRoot is passed as false so that inflate returns the ScrollView itself, not the parent.
   * The ScrollView is what bind needs, and addView attaches it afterwards when attachToParent is
   * true. In that case parent must be non-null.
   */
  @NonNull
  public static FragmentConnectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_connect, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentConnectBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Thirteen lookups run in sequence, and each writes id first so that a break leaves the
    // failing id behind. For example, if btn_connect is absent, the block exits with id equal to
    // R.id.btn_connect. The later ids, from btn_refresh_balance through wallet_address, are never
    // searched, and only btn_connect appears in the exception.
    missingId: {
      id = R.id.algo_balance;
      TextView algoBalance = ViewBindings.findChildViewById(rootView, id);
      if (algoBalance == null) {
        break missingId;
      }

      id = R.id.autopay_toggle;
      // Assigned as a MaterialSwitch; a view of a different class under this id throws
      // ClassCastException here instead of breaking out of the block.
      MaterialSwitch autopayToggle = ViewBindings.findChildViewById(rootView, id);
      if (autopayToggle == null) {
        break missingId;
      }

      id = R.id.btn_add_asset;
      MaterialButton btnAddAsset = ViewBindings.findChildViewById(rootView, id);
      if (btnAddAsset == null) {
        break missingId;
      }

      id = R.id.btn_algo_faucet;
      MaterialButton btnAlgoFaucet = ViewBindings.findChildViewById(rootView, id);
      if (btnAlgoFaucet == null) {
        break missingId;
      }

      id = R.id.btn_connect;
      MaterialButton btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.btn_refresh_balance;
      MaterialButton btnRefreshBalance = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshBalance == null) {
        break missingId;
      }

      id = R.id.btn_scan_qr;
      MaterialButton btnScanQr = ViewBindings.findChildViewById(rootView, id);
      if (btnScanQr == null) {
        break missingId;
      }

      id = R.id.btn_usdc_faucet;
      MaterialButton btnUsdcFaucet = ViewBindings.findChildViewById(rootView, id);
      if (btnUsdcFaucet == null) {
        break missingId;
      }

      id = R.id.budget_cap_input;
      TextInputEditText budgetCapInput = ViewBindings.findChildViewById(rootView, id);
      if (budgetCapInput == null) {
        break missingId;
      }

      id = R.id.session_input;
      TextInputEditText sessionInput = ViewBindings.findChildViewById(rootView, id);
      if (sessionInput == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.usdc_balance;
      TextView usdcBalance = ViewBindings.findChildViewById(rootView, id);
      if (usdcBalance == null) {
        break missingId;
      }

      id = R.id.wallet_address;
      TextView walletAddress = ViewBindings.findChildViewById(rootView, id);
      if (walletAddress == null) {
        break missingId;
      }

      // Runs only after all thirteen views were found; the cast throws ClassCastException if the
      // view passed to bind is not a ScrollView.
      return new FragmentConnectBinding((ScrollView) rootView, algoBalance, autopayToggle,
          btnAddAsset, btnAlgoFaucet, btnConnect, btnRefreshBalance, btnScanQr, btnUsdcFaucet,
          budgetCapInput, sessionInput, statusText, usdcBalance, walletAddress);
    }
    // Converts the leftover id into its resource name, so the NullPointerException says which view
    // the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
