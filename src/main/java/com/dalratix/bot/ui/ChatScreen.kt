/*
 * Renders the chat page as one column. From top to bottom it holds the conversation list (or a
 * starter-ideas screen when there are no messages and no stream), a capabilities chip, an optional
 * coaching message, the mode chips, a pending-attachment row, the attachment buttons and the input
 * row. Messages, streaming text, mode and generation state are read from `controller`, and user
 * actions go back to it through calls such as `send`, `changeMode` and `cancelGeneration`. The
 * pending attachment is owned by the caller: its name and path arrive as parameters and are
 * cleared only through `onClearPendingAttachment`. The draft text and the coaching message are
 * local state of this composable.
 */
package com.dalratix.bot.ui

import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.GifDecoder
import com.dalratix.bot.R
import com.dalratix.bot.data.ChatMode

// Fixed starter ideas for the empty state.
val ConversationIdeas = listOf(
    "Crie uma planilha de controle de gastos mensais",
    "Resuma um documento que vou anexar",
    "Escreva um código em Python para organizar meus arquivos",
    "Explique um assunto difícil de forma simples",
    "Monte um plano de organização da minha semana",
    "Monte um plano de estudos de inglês de 30 dias",
)

/**
 * The opt-ins cover the experimental Foundation and Material 3 APIs used below, such as
 * `combinedClickable` on the message items.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun ChatScreen(
    controller: ChatController,
    onOpenCapabilities: () -> Unit,
    onPickFile: () -> Unit,
    onPickImage: () -> Unit,
    onPasteImage: () -> Unit,
    onRecordAudio: () -> Unit,
    onCamera: () -> Unit,
    pendingAttachmentName: String?,
    pendingAttachmentPath: String? = null,
    onClearPendingAttachment: () -> Unit,
) {
    val context = LocalContext.current
    val strings = LocalAppStrings.current
    // The draft is kept with `remember`, not `rememberSaveable`, so it lasts across recompositions
    // but is lost when the activity is recreated. It is also overwritten when a user bubble's edit
    // button passes its text back.
    var input by remember { mutableStateOf("") }
    // Optional coaching message shown above the mode chips; cleared on send.
    var modePrompt by remember { mutableStateOf<String?>(null) }
    // This state is attached only to the conversation list. The empty-state list keeps its own
    // default state, so auto-scrolling has nothing to act on there.
    val listState = rememberLazyListState()
    val msgs = controller.messages
    val stream = controller.streamingText

    // Keep the view pinned to the latest message / reply.
    LaunchedEffect(msgs.size, stream) {
        // Counts the rows the scroll should reach: every message plus the streaming bubble when it
        // exists. For example, 4 messages and an active stream give n = 5, so the list scrolls to
        // index 4, which is the streaming bubble. Because `stream` is a key, each change of the
        // streaming text relaunches this effect and cancels any scroll animation still running.
        val n = msgs.size + (if (stream != null) 1 else 0)
        // The guard skips the scroll when there are no rows, which avoids asking for index -1.
        if (n > 0) listState.animateScrollToItem(n - 1)
    }

    Column(Modifier.fillMaxSize()) {
        // ── conversation list, with a centred starter-ideas hint when empty ──
        if (msgs.isEmpty() && stream == null) {
            // `weight(1f)` lets the list take whatever height the bottom controls leave free.
            // `Arrangement.Center` centres the hint vertically while it is shorter than that
            // space.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                // The title, body and mascot share one item, so they scroll together above the
                // idea chips.
                item {
                    Text(
                        strings.emptyTitle,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        strings.emptyBody,
                        textAlign = TextAlign.Center,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 15.sp,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(18.dp))
                    // Mascot GIF — phone only, not shown on tablets (decorative empty state)
                    if (!controller.isTablet) {
                        val ctx = LocalContext.current
                        // A dedicated loader with a GIF decoder lets the drawable play as an
                        // animation. It is remembered per context so that it is not rebuilt on
                        // every recomposition.
                        val imageLoader = remember(ctx) {
                            ImageLoader.Builder(ctx)
                                .components { add(GifDecoder.Factory()) }
                                .build()
                        }
                        // The loader is shut down when this item leaves composition, for example
                        // when it scrolls away or when the first message switches the screen to
                        // the conversation branch. A new loader is built if the item comes back.
                        DisposableEffect(imageLoader) {
                            onDispose { imageLoader.shutdown() }
                        }
                        AsyncImage(
                            model = R.drawable.dalratix_aqs,
                            imageLoader = imageLoader,
                            contentDescription = "Dalratix Ballz",
                            modifier = Modifier.fillMaxWidth().height(220.dp),
                        )
                        Spacer(Modifier.height(18.dp))
                    }
                }
                // Tapping an idea sends its text unchanged as a message, with no attachment, and
                // clears the coaching message. Once the controller adds a message, the screen
                // switches to the conversation branch.
                items(ConversationIdeas) { idea ->
                    androidx.compose.material3.AssistChip(
                        onClick = { controller.send(idea); modePrompt = null },
                        label = { Text(idea, maxLines = 2, textAlign = TextAlign.Center, modifier = Modifier.padding(vertical = 2.dp)) },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    )
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying by `id` keeps each bubble's remembered state, such as its report-dialog
                // flag, attached to the same message when the list changes. Ids must be unique,
                // because LazyColumn throws on a duplicate key.
                items(msgs, key = { it.id }) { m ->
                    Box(Modifier.combinedClickable(onClick = {}, onLongClick = { controller.convertToDocument(m) })) {
                        // For each item, the list is scanned for the last message whose role is
                        // "assistant". Only the bubble whose id matches gets the regenerate
                        // button. The edit callback copies a user message's text back into the
                        // input field.
                        MessageBubble(m, controller, onEditUser = { input = it }, isLastAssistant = m.id == msgs.lastOrNull { it.role == "assistant" }?.id)
                    }
                }
                // The streaming bubble sits at index `msgs.size`, which is the last index that the
                // scroll effect targets while a stream is active.
                if (stream != null) {
                    item {
                        Column(horizontalAlignment = Alignment.Start) {
                            Card(
                                colors = CardDefaults.cardColors(
                                    containerColor = Color(0xFFEFEFEF),
                                    contentColor = Color.Black,
                                ),
                                shape = RoundedCornerShape(16.dp),
                                modifier = Modifier.fillMaxWidth().padding(end = 40.dp),
                            ) {
                                Column(Modifier.padding(12.dp)) {
                                    Text("Dalratix Ballz", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                                    // The trailing " ●" marks text that is still arriving. It is
                                    // not part of the stream value itself.
                                    Text(stream + " ●", fontSize = 14.5.sp)
                                }
                            }
                            // The mood line appears only while `controller.streamingMood` is
                            // non-null, and it sits below the card, outside it.
                            if (controller.streamingMood != null) {
                                Text(
                                    "· ${controller.streamingMood}",
                                    fontSize = 11.sp,
                                    fontStyle = FontStyle.Italic,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier.padding(start = 16.dp, top = 2.dp),
                                )
                            }
                        }
                    }
                }
                // Loading indicator while a reply is being generated.
                if (controller.isGenerating) {
                    item {
                        // Chooses the loading caption from the generation phase. Any phase not
                        // listed here, including future ones, falls back to `strings.thinking`.
                        val label = when (controller.generationPhase) {
                            GenerationPhase.WAITING_SERVER -> strings.waitingServer
                            GenerationPhase.DOCUMENT -> strings.creatingDocument
                            GenerationPhase.IMAGE -> strings.creatingImage
                            GenerationPhase.CHAT -> strings.autoResearching
                            else -> strings.thinking
                        }
                        Column(horizontalAlignment = Alignment.Start) {
                            Card(
                                colors = CardDefaults.cardColors(
                                    containerColor = Color(0xFFEFEFEF),
                                    contentColor = Color.Black,
                                ),
                                shape = RoundedCornerShape(16.dp),
                                modifier = Modifier.padding(end = 60.dp),
                            ) {
                                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(18.dp),
                                        strokeWidth = 2.dp,
                                        color = MaterialTheme.colorScheme.primary,
                                    )
                                    Spacer(Modifier.width(10.dp))
                                    Text(label, fontSize = 13.sp, fontStyle = FontStyle.Italic, color = Color.Gray)
                                    // The stop button stays inside the loading card, so it can
                                    // only be reached while `isGenerating` is true.
                                    TextButton(onClick = { controller.cancelGeneration() }) { Text(strings.stop) }
                                }
                            }
                            // Under the loading card, the mood is shown only while `errorMessage`
                            // is null. The streaming bubble above shows it without that check.
                            if (controller.errorMessage == null && controller.streamingMood != null) {
                                Text(
                                    "· ${controller.streamingMood}",
                                    fontSize = 11.sp,
                                    fontStyle = FontStyle.Italic,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier.padding(start = 16.dp, top = 2.dp),
                                )
                            }
                        }
                    }
                }
            }
        }

        // What the assistant can do
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Center,
        ) {
            // The chip only forwards to `onOpenCapabilities`. The screen that opens is up to the
            // caller.
            AssistChip(
                onClick = onOpenCapabilities,
                label = { Text(strings.whatCanDo) },
                leadingIcon = { Icon(Icons.Default.Info, contentDescription = null, modifier = Modifier.size(16.dp)) },
            )
        }

        // Coaching message, rendered above the mode chips.
        if (modePrompt != null) {
            // Shown only while `modePrompt` is non-null. That value is reset to null on send, on
            // an idea tap and on a mode change.
            Surface(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Image(
                        painter = painterResource(R.drawable.logo_mark),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        modePrompt!!,
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 14.5.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }

        // Mode chips, above the input field.
        LazyRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // `values()` yields one chip per ChatMode constant. The label `when` below and the
            // placeholder `when` have no `else`, so a new constant will not compile until both
            // cover it.
            items(ChatMode.values().toList()) { mode ->
                val selected = controller.mode == mode
                androidx.compose.material3.FilterChip(
                    selected = selected,
                    onClick = {
                        if (!selected) {
                            // The mode is changed first. Tapping the chip that is already selected
                            // does nothing at all, so no state is reset in that case.
                            controller.changeMode(mode)
                            // Leaving the create mode clears any coaching follow-up
                            if (mode != ChatMode.CREATE) {
                                // Switching to CHAT resets `followupActive` and `creativePrompt`,
                                // while switching to CREATE leaves both untouched.
                                controller.followupActive = false
                                controller.creativePrompt = null
                            }
                            // Clear any previous coaching message.
                            modePrompt = null
                        }
                    },
                    label = {
                        Text(
                            when (mode) {
                                ChatMode.CHAT -> strings.modeChat
                                // CREATE is labelled with `modeCode`, and its placeholder uses
                                // `describeHint`.
                                ChatMode.CREATE -> strings.modeCode
                            },
                        )
                    },
                )
            }
        }

        // Pending attachment indicator
        if (pendingAttachmentName != null) {
            // Only the name decides whether this row shows. The path is not checked here and may
            // be null.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.AttachFile, contentDescription = null, modifier = Modifier.size(16.dp))
                Text(" " + pendingAttachmentName, fontSize = 13.sp)
                // Removing the attachment is delegated to the caller, which owns the pending name
                // and path.
                IconButton(onClick = onClearPendingAttachment) {
                    Icon(Icons.Default.Close, contentDescription = "Remove", modifier = Modifier.size(16.dp), tint = Color.Gray)
                }
            }
        }

        // Attachment actions row.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // These buttons only fire caller callbacks. Whatever the user picks comes back through
            // `pendingAttachmentName` and `pendingAttachmentPath`.
            IconButton(onClick = onPickFile, modifier = Modifier.size(40.dp)) {
                Icon(Icons.Default.AttachFile, contentDescription = strings.attachFile)
            }
            IconButton(onClick = onPickImage, modifier = Modifier.size(40.dp)) {
                Icon(painter = painterResource(R.drawable.icon_image), contentDescription = strings.selectImage, modifier = Modifier.size(24.dp))
            }
            IconButton(onClick = onCamera, modifier = Modifier.size(40.dp)) {
                Icon(painter = painterResource(R.drawable.icon_camera), contentDescription = strings.camera, modifier = Modifier.size(24.dp))
            }
            IconButton(onClick = onPasteImage, modifier = Modifier.size(40.dp)) {
                Icon(painter = painterResource(R.drawable.icon_paste), contentDescription = strings.pasteImage, modifier = Modifier.size(24.dp))
            }
        }

        // Message row — input + record + send.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The field grows from 52 dp up to 160 dp, with at most 6 lines. Beyond that, its
            // content scrolls inside the field.
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.weight(1f).heightIn(min = 52.dp, max = 160.dp),
                shape = RoundedCornerShape(20.dp),
                maxLines = 6,
                minLines = 1,
                placeholder = {
                    val hint = when (controller.mode) {
                        ChatMode.CREATE -> strings.describeHint
                        ChatMode.CHAT -> strings.composeHint
                    }
                    Text(hint, maxLines = 1, softWrap = false)
                },
            )
            Spacer(Modifier.width(6.dp))
            // Recording is handled entirely by the caller. The mic button does not touch `input`
            // or the controller.
            IconButton(onClick = onRecordAudio) {
                Icon(Icons.Default.Mic, contentDescription = strings.recordAudio)
            }
            // Sending is allowed when the draft has non-blank text or an attachment is pending.
            // With input "  " and a pending "a.pdf", the whitespace text is still passed along as
            // `send("  ", "a.pdf", path)`.
            FilledIconButton(onClick = {
                if (input.isNotBlank() || pendingAttachmentName != null) {
                    modePrompt = null
                    controller.send(input, pendingAttachmentName, pendingAttachmentPath)
                    // The draft is cleared after `send` is called, so that call receives the text
                    // as typed.
                    input = ""
                    if (pendingAttachmentName != null) {
                        // The confirmation toast appears only when an attachment was sent along
                        // with the message.
                        Toast.makeText(context, "Mensagem enviada com anexo", Toast.LENGTH_SHORT).show()
                    }
                    // The pending attachment is cleared after every accepted send, so each
                    // attachment goes out with one message only.
                    onClearPendingAttachment()
                }
            }) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = strings.send)
            }
        }
    }
}
