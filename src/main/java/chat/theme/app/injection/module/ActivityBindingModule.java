/*
 * Declares the three activities that receive members injection; each gets its own subcomponent,
 * created per activity instance, which installs the module named beside it.
 */
package chat.theme.app.injection.module;

import chat.theme.app.ui.ContainerActivity;
import chat.theme.app.ui.chatdetail.ChatActivity;
import chat.theme.app.ui.chatdetail.ChatModule;
import chat.theme.app.ui.sendimageattachment.SendImageAttachmentActivity;
import chat.theme.app.ui.sendimageattachment.SendImageAttachmentModule;

import dagger.android.ContributesAndroidInjector;

@dagger.Module
public abstract class ActivityBindingModule {
    @ContributesAndroidInjector(modules = ChatModule.class)
    public abstract ChatActivity bindChatActivity();

    @ContributesAndroidInjector(modules = SendImageAttachmentModule.class)
    public abstract SendImageAttachmentActivity bindSendImageAttachmentActivity();

    /**
     * Fragment bindings are installed here, so they become children of the container activity's
     * subcomponent.
     */
    @ContributesAndroidInjector(modules = FragmentBindingModule.class)
    public abstract ContainerActivity bindContainerActivity();
}
