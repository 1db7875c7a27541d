/*
 * Draws the game box's single screen from the view model's state flows and sends every button
 * press back to the view model. The one exception is the monitor switch, whose change goes to the
 * caller through onMonitorToggle. A scrolling column holds the monitor row, the customer card, the
 * rebate card, the install hints and one card per game. The replace dialog sits outside that
 * column and appears whenever the candidate list is non-empty.
 */
package com.gartelix.cps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.gartelix.cps.model.InstallState
import com.gartelix.cps.ui.DownloadUi
import com.gartelix.cps.ui.GameBoxViewModel
import com.gartelix.cps.ui.GameRow

/** 游戏盒子主界面：监控开关、客户码、返利状态、安装提示、补安装候选与游戏列表。 */
@Composable
fun GameBoxScreen(viewModel: GameBoxViewModel, onMonitorToggle: (Boolean) -> Unit) {
    // Each flow is collected only while the lifecycle is at least STARTED, and every new value
    // recomposes the parts of the screen that read it.
    val rows by viewModel.rows.collectAsStateWithLifecycle()
    val monitorRunning by viewModel.monitorRunning.collectAsStateWithLifecycle()
    val customer by viewModel.customer.collectAsStateWithLifecycle()
    val rebate by viewModel.rebateStatus.collectAsStateWithLifecycle()
    val candidates by viewModel.replaceCandidates.collectAsStateWithLifecycle()
    val permissionNeeded by viewModel.installPermissionNeeded.collectAsStateWithLifecycle()
    val guidance by viewModel.installGuidance.collectAsStateWithLifecycle()

    // 每次回到前台：刷新状态，并在已授权后继续待安装的游戏
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.onResume() }

    // Modifier order matters here: the safe-drawing insets are applied outside the scroll and the
    // 16dp padding inside it, so the padding scrolls with the content.
    Column(
        modifier = Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("实时监控", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            // The switch shows monitorRunning but does not change it; it flips only when the view
            // model's flow changes after the caller has handled onMonitorToggle.
            Switch(checked = monitorRunning, onCheckedChange = onMonitorToggle, modifier = Modifier.testTag("monitor"))
            TextButton(onClick = { viewModel.reloadFromBackend() }) { Text("刷新") }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // remember has no key, so both fields take the customer's values at first
                // composition only; later changes to customer do not reset what has been typed.
                var id by remember { mutableStateOf(customer.id) }
                var name by remember { mutableStateOf(customer.name) }
                // A blank id shows 未设置 whatever the name holds.
                Text(
                    if (customer.id.isBlank()) "当前客户：未设置" else "当前客户：${customer.name}（${customer.id}）"
                )
                OutlinedTextField(value = id, onValueChange = { id = it }, label = { Text("客户码") }, singleLine = true)
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("客户名称") }, singleLine = true)
                // Both values are trimmed before setCustomer, so a code of only spaces arrives as
                // an empty string.
                Button(onClick = { viewModel.setCustomer(id.trim(), name.trim()) }) { Text("确认客户") }
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp)) {
                // The suffix marks a local estimate: with label 安装成功 and remote true the line
                // reads 返利状态：安装成功, and with remote false it ends in （预估）.
                Text(
                    "返利状态：${rebate.label}" + if (rebate.remote) "" else "（预估）",
                    style = MaterialTheme.typography.titleMedium,
                )
                if (rebate.note.isNotBlank()) Text(rebate.note)
                Text("已装游戏 ${rebate.installedGames} · 有效转化 ${rebate.validConversions}")
                if (rebate.abnormal) Text("⚠ 渠道异常", color = MaterialTheme.colorScheme.error)
            }
        }

        // The hint stays for as long as installPermissionNeeded is true; this screen itself never
        // opens the settings page.
        if (permissionNeeded) {
            Text(
                "请在系统设置中允许本应用“安装未知应用”，返回后将自动继续安装。",
                color = MaterialTheme.colorScheme.error,
            )
        }
        guidance?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        rows.forEach { GameRowCard(it, viewModel) }
    }

    // Because it is placed after the Column, the dialog is not part of the scrolling content.
    // Tapping outside or 暂不 calls dismissReplaceCandidates, and the dialog disappears only when
    // the view model empties the list.
    if (candidates.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissReplaceCandidates() },
            title = { Text("发现 ${candidates.size} 个游戏不是渠道版") },
            text = {
                Column {
                    Text("替换为渠道版后才能激活返利：")
                    // Each candidate button replaces just that game, by its game id; 全部替换 calls
                    // replaceAll instead.
                    candidates.forEach { c ->
                        TextButton(onClick = { viewModel.replace(c.status.game.id) }) {
                            Text("替换 ${c.status.game.name}")
                        }
                    }
                }
            },
            confirmButton = { Button(onClick = { viewModel.replaceAll() }) { Text("全部替换") } },
            dismissButton = { TextButton(onClick = { viewModel.dismissReplaceCandidates() }) { Text("暂不") } },
        )
    }
}

@Composable
private fun GameRowCard(row: GameRow, viewModel: GameBoxViewModel) {
    val status = row.status
    val id = status.game.id
    // The game id as test tag lets tests find this card's buttons, since every card uses the same
    // button labels.
    Card(modifier = Modifier.fillMaxWidth().testTag(id)) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(status.game.name, style = MaterialTheme.typography.titleMedium)
            // State label and detail are joined with blanks and repeats dropped. NOT_INSTALLED
            // with detail 未安装 shows 未安装 once, while CHANNEL_OK with detail 渠道正常（版本偏低，可经盒子更新） shows
            // both parts joined by " · ".
            Text(listOf(stateLabel(status.state), status.detail).filter { it.isNotBlank() }.distinct().joinToString(" · "))
            if (status.installedVersionCode >= 0) {
                Text("已装版本 ${status.installedVersionName}（${status.installedVersionCode}）")
            }
            when (val d = row.download) {
                is DownloadUi.Downloading -> {
                    // The bar value is clamped to 0..100 and scaled to 0f..1f, so a percent of -1
                    // gives an empty bar while the text below shows the raw number.
                    LinearProgressIndicator(
                        progress = { d.percent.coerceIn(0, 100) / 100f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text("下载中 ${d.percent}%")
                }
                DownloadUi.Downloaded -> Text("已下载")
                is DownloadUi.Failed -> Text("下载失败：${d.message}", color = MaterialTheme.colorScheme.error)
                DownloadUi.Idle -> Unit
            }
            // While a download runs, download, install and reinstall are disabled; 打开 stays
            // enabled.
            val busy = row.download is DownloadUi.Downloading
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (status.state == InstallState.NOT_INSTALLED) {
                    // Once the APK is downloaded, a game that is not installed offers only 安装.
                    if (row.download != DownloadUi.Downloaded) {
                        OutlinedButton(onClick = { viewModel.download(id) }, enabled = !busy) { Text("下载") }
                    }
                    Button(onClick = { viewModel.install(id) }, enabled = !busy) { Text("安装") }
                } else {
                    // An installed game offers 重装渠道版 in every state except CHANNEL_OK.
                    if (status.state != InstallState.CHANNEL_OK) {
                        Button(onClick = { viewModel.reinstall(id) }, enabled = !busy) { Text("重装渠道版") }
                    }
                    OutlinedButton(onClick = { viewModel.openGame(id) }) { Text("打开") }
                }
            }
        }
    }
}

/**
 * The when covers every InstallState with no else branch, so a new enum value fails to compile
 * until it gets a label here.
 */
private fun stateLabel(state: InstallState): String = when (state) {
    InstallState.NOT_INSTALLED -> "未安装"
    InstallState.CHANNEL_OK -> "渠道正常"
    InstallState.CHANNEL_DRIFT -> "渠道异常"
    InstallState.SIGNATURE_MISMATCH -> "签名不符"
    InstallState.NEEDS_REPLACE -> "需替换为渠道版"
    InstallState.UNKNOWN -> "状态未知"
}
