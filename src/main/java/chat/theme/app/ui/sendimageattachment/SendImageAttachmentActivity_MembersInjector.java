/*
 * Fills the six @Inject fields of SendImageAttachmentActivity from providers. injectMembers() asks
 * each provider once per call, in a fixed order: progress dialog, Realm, Picasso, layout manager,
 * adapter, then image list. It writes each value straight into the activity's field, and each
 * static inject method handles a single field. The activity reads these fields in onCreate right
 * after injection, so the layout manager, adapter and image list must all be set by then.
 */
package chat.theme.app.ui.sendimageattachment;

import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;

import dagger.MembersInjector;

import io.realm.Realm;

import java.util.List;

import javax.inject.Provider;

public final class SendImageAttachmentActivity_MembersInjector
    implements MembersInjector<SendImageAttachmentActivity> {
  private final Provider<MaterialDialog> progressDialogProvider;

  private final Provider<Realm> realmProvider;

  private final Provider<Picasso> picassoProvider;

  private final Provider<RecyclerView.LayoutManager> layoutManagerProvider;

  private final Provider<RecyclerView.Adapter> adapterProvider;

  private final Provider<List<AbsoluteImagePath>> imageListProvider;

  /**
   * Only stores the providers; values are fetched in injectMembers.
   */
  public SendImageAttachmentActivity_MembersInjector(
      Provider<MaterialDialog> progressDialogProvider,
      Provider<Realm> realmProvider,
      Provider<Picasso> picassoProvider,
      Provider<RecyclerView.LayoutManager> layoutManagerProvider,
      Provider<RecyclerView.Adapter> adapterProvider,
      Provider<List<AbsoluteImagePath>> imageListProvider) {
    this.progressDialogProvider = progressDialogProvider;
    this.realmProvider = realmProvider;
    this.picassoProvider = picassoProvider;
    this.layoutManagerProvider = layoutManagerProvider;
    this.adapterProvider = adapterProvider;
    this.imageListProvider = imageListProvider;
  }

  /**
   * Static entry point that returns the injector typed as the MembersInjector interface.
   */
  public static MembersInjector<SendImageAttachmentActivity> create(
      Provider<MaterialDialog> progressDialogProvider,
      Provider<Realm> realmProvider,
      Provider<Picasso> picassoProvider,
      Provider<RecyclerView.LayoutManager> layoutManagerProvider,
      Provider<RecyclerView.Adapter> adapterProvider,
      Provider<List<AbsoluteImagePath>> imageListProvider) {
    return new SendImageAttachmentActivity_MembersInjector(
        progressDialogProvider,
        realmProvider,
        picassoProvider,
        layoutManagerProvider,
        adapterProvider,
        imageListProvider);
  }

  @Override
  public void injectMembers(SendImageAttachmentActivity instance) {
    // The order of these calls decides which provider is asked first, so a provider that throws
    // leaves every later field unset.
    injectProgressDialog(instance, progressDialogProvider.get());
    injectRealm(instance, realmProvider.get());
    injectPicasso(instance, picassoProvider.get());
    injectLayoutManager(instance, layoutManagerProvider.get());
    injectAdapter(instance, adapterProvider.get());
    injectImageList(instance, imageListProvider.get());
  }

  public static void injectProgressDialog(
      SendImageAttachmentActivity instance, MaterialDialog progressDialog) {
    // Direct assignment from this class works only because the activity's field is not private.
    instance.progressDialog = progressDialog;
  }

  public static void injectRealm(SendImageAttachmentActivity instance, Realm realm) {
    instance.realm = realm;
  }

  public static void injectPicasso(SendImageAttachmentActivity instance, Picasso picasso) {
    instance.picasso = picasso;
  }

  public static void injectLayoutManager(
      SendImageAttachmentActivity instance, RecyclerView.LayoutManager layoutManager) {
    // The activity hands this layout manager to its RecyclerView in setupRecyclerView.
    instance.layoutManager = layoutManager;
  }

  public static void injectAdapter(
      SendImageAttachmentActivity instance, RecyclerView.Adapter adapter) {
    // Declared as the raw RecyclerView.Adapter type, matching the activity's field and the
    // module's provider.
    instance.adapter = adapter;
  }

  public static void injectImageList(
      SendImageAttachmentActivity instance, List<AbsoluteImagePath> imageList) {
    // The activity checks this list for emptiness and reads its first element in onCreate, so it
    // must be set before that point.
    instance.imageList = imageList;
  }
}
