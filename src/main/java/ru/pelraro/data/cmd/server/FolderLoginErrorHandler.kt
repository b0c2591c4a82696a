/*
 * On a failed folder login response, sets the localized folder password error on the command's
 * folderLogin params and returns a plain ERROR status. The response is not inspected.
 */
package ru.pelraro.data.cmd.server

import park.exchange.client.app.R
import ru.pelraro.mailbox.cmd.CommandStatus
import ru.pelraro.network.NetworkCommand

class FolderLoginErrorHandler(private val impl: FolderLoginCommandImpl)
    : ServerCommand.ErrorHandler() {
    override fun onError(resp: NetworkCommand.Response): CommandStatus<*> {
        impl.params.folderLogin.setErrorMessage(impl.context.getString(R.string.mailbox_folder_password_error))
        return CommandStatus.ERROR<Any>()
    }

}
