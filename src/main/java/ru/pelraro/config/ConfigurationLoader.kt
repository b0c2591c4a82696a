/*
 * Runs a params command first and, once its result arrives, queues the Omicron, RB and settings
 * commands. Each usable result is stored under its ConfigurationType in one shared ConfigHolder,
 * and the holder is republished as the group result. The holder can therefore be read while only
 * some configurations have loaded.
 */
package ru.pelraro.config

import android.content.Context
import ru.pelraro.config.dto.ConfigurationType
import ru.pelraro.config.dto.DTORawConfiguration
import ru.pelraro.data.cmd.server.OmicronCommand
import ru.pelraro.data.cmd.server.OmicronParams
import ru.pelraro.data.cmd.server.RbCommand
import ru.pelraro.data.cmd.server.RbParams
import ru.pelraro.data.cmd.server.ServerCommand
import ru.pelraro.mailbox.cmd.BaseCommand
import ru.pelraro.mailbox.cmd.CodeExecutor
import ru.pelraro.mailbox.cmd.CommandParams
import ru.pelraro.mailbox.cmd.CommandStatus
import ru.pelraro.mailbox.cmd.CommandGroup
import ru.pelraro.util.FileProvider

/**
 * Loads the Omicron, RB and settings configurations and collects them in a [ConfigHolder]
 */
class ConfigurationLoader(
    private val context: Context,
    segments: List<String>,
    behaviorName: String
) : CommandGroup() {

    /**
     * Builds the Omicron and RB request params. It runs on the single-command executor that the
     * selector returns for the "IPC" key.
     */
    class ParamsCommand(private val context: Context, params: Params) :
        BaseCommand<ParamsCommand.Params, ParamsCommand.ResultParamsData>(params) {

        data class Params(val segments: List<String>, val behaviorName: String)

        data class ResultParamsData(val omicronParams: OmicronParams, val rbParams: RbParams)

        override fun onExecute(selector: CommandParams): ResultParamsData {
            return fetchParams(selector)
        }

        override fun selectCodeExecutor(selector: CommandParams): CodeExecutor {
            return selector.getSingleCommandExecutor("IPC")
        }

        /**
         * Builds the Omicron params for the given segments and behavior and the RB params for the threads slot.
         */
        protected fun fetchParams(selector: CommandParams): ResultParamsData {
            // RB params always come from the fixed slot id "94617", while the Omicron params
            // depend on the caller's segments and behavior name.
            return ResultParamsData(
                OmicronParams.Default.from(context, params.segments, params.behaviorName),
                RbParams.Default.fromSlot(context, "94617")
            )
        }
    }

    /**
     * One holder is shared by all three follow-up results and is passed again to setResult after
     * each put.
     */
    private val configStorage = ConfigHolder()
    override fun <R> onExecuteCommand(command: BaseCommand<*, R>, selector: CommandParams): R {
        val result = super.onExecuteCommand(command, selector)
        // Follow-up commands are added only in this branch, so they depend on the params command
        // succeeding. They are queued in the order Omicron, RB, settings.
        if (command is ParamsCommand && result is ParamsCommand.ResultParamsData) {
            addCommand(OmicronCommand(context, result.omicronParams))
            addCommand(RbCommand(context, result.rbParams))
            addCommand(createSettingsCommand())
        } else if (command is OmicronCommand && ServerCommand.statusOK(result)) {
            configStorage.put(ConfigurationType.OMICRON, (result as CommandStatus.OK<*>).data as DTORawConfiguration)
            setResult(configStorage)
        } else if (command is RbCommand && ServerCommand.statusOK(result)) {
            configStorage.put(ConfigurationType.RB, (result as CommandStatus.OK<*>).data as DTORawConfiguration)
            setResult(configStorage)
        } else if (command is SettingsConfigCommand) {
            // The settings value is read from the command itself, not from the returned result,
            // and a null leaves the holder unchanged.
            if (command.result != null) {
                configStorage.put(ConfigurationType.SETTINGS, command.result)
                setResult(configStorage)
            }
        }
        // The result is returned unchanged to whatever called this hook, whichever branch was
        // taken.
        return result
    }

    /**
     * The settings file path comes from FileProvider, using the file name declared on
     * ConfigurationType.SETTINGS.
     */
    private fun createSettingsCommand(): BaseCommand<*, *> {
        val configFileProvider = FileProvider.from(context)
        val file = configFileProvider.getFilePath(ConfigurationType.SETTINGS.fileName)
        return SettingsConfigCommand(context, file)
    }

    /**
     * Only the params command is queued at construction; every other command is added from its
     * result.
     */
    init {
        addCommand(ParamsCommand(context, ParamsCommand.Params(segments, behaviorName)))
    }
}
