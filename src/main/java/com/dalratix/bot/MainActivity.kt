package com.dalratix.bot

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.speech.RecognizerIntent
import android.text.TextUtils
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.content.ContextCompat
import com.dalratix.bot.data.AppLanguages
import com.dalratix.bot.data.AppStore
import com.dalratix.bot.ui.AuthScreen
import com.dalratix.bot.ui.ChatController
import com.dalratix.bot.ui.DalratixApp
import com.dalratix.bot.ui.DalratixTheme
import com.dalratix.bot.ui.LocalAppStrings
import com.dalratix.bot.ui.appStringsForTag
import com.dalratix.bot.voice.WakeWordService
import java.io.File
import java.io.FileOutputStream

class MainActivity : ComponentActivity() {

    // store capturado em onCreate para que onPause consiga salvar o snapshot do perfil.
    private var storeRef: AppStore? = null

    override fun onPause() {
        // quando o app perde o foco, salva o que estiver em memória
        // pra aparecer de novo igual quando o usuário voltar. try/catch engole qualquer
        // erro pra não derrubar a UI.
        super.onPause()
        // Exceptions from the snapshot are discarded, so a failed save never interrupts onPause.
        try { storeRef?.snapshotCurrentProfile() } catch (e: Exception) {}
    }

    // Configura o locale da Activity ANTES de qualquer criação de tela, com base no idioma
    // salvo, para a primeira renderização já sair no idioma certo.
    override fun attachBaseContext(newBase: Context) {
        // attachBaseContext runs before onCreate, so there is no AppStore yet and the preferences
        // file is read directly. The file name and key have to match wherever the language tag is
        // saved, otherwise the first frame falls back to pt-BR.
        val prefs = newBase.getSharedPreferences("dalratix_store", Context.MODE_PRIVATE)
        // getString can still hand back null, so the default is repeated here.
        val tag = prefs.getString("app_language", "pt-BR") ?: "pt-BR"
        val locale = AppLanguages.localeFor(tag)
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        // Resources built from the returned context carry this locale and layout direction.
        // newBase itself is left unchanged.
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The store is built on applicationContext, so it holds no reference to this Activity
        // across recreation.
        val store = AppStore(applicationContext)
        storeRef = store
        // se a Activity veio pelo atalho/botão "Conversar" da notificação do bot de voz
        // em background, intent.getBooleanExtra("open_voice") vem true. Com isso
        // openVoiceSignal começa em 1 e é repassado ao DalratixApp.
        val openVoice = intent?.getBooleanExtra("open_voice", false) == true
        setContent {
            // estado do tema lido do store ao iniciar; toggle grava de volta.
            var darkTheme by remember { mutableStateOf(store.darkTheme) }

            // idioma da interface. Guardado no app_language do AppStore e lido pelo
            // appStringsForTag(...) para traduzir os textos.
            var languageTag by remember { mutableStateOf(store.appLanguage) }

            // controla se devemos mostrar a tela de auth (login/cadastro) ou o app
            var showAuth by remember { mutableStateOf(!store.hasChosenEntry) }
            // flag pra dizer pra AuthScreen se deve mostrar botão de cancelar/voltar.
            // false no boot do app e ao sair da conta.
            // true quando o usuário pediu pra trocar de perfil — nesse caso a AuthScreen
            // recebe um onCancel que volta direto pra conversa sem escolher outro perfil.
            var authCancellable by remember { mutableStateOf(false) }

            // contador de recomposição forçada. Toda vez que trocamos de perfil ou
            // logamos num novo, ele é incrementado; como é a chave do key{} em volta do
            // DalratixApp, o Compose destrói e recria a árvore inteira, então todas as
            // telas releem o store e mostram o estado novo.
            var profileRefresh by remember { mutableStateOf(0) }

            // sinal de "abre a tela de voz assim que puder". Vale 1 se a Activity
            // foi aberta pelo atalho do bot de voz.
            var openVoiceSignal by remember { mutableStateOf(if (openVoice) 1 else 0) }

            // The controller and the pending attachment state sit outside key(profileRefresh), so
            // they survive the tree being rebuilt on a profile change. That is why the profile
            // callbacks call reloadFromStore explicitly.
            val controller = remember { ChatController(applicationContext, store) }

            // The name and path are always set and cleared together, and the UI treats both being
            // non-null as "an attachment is waiting".
            var pendingName by remember { mutableStateOf<String?>(null) }
            var pendingPath by remember { mutableStateOf<String?>(null) }

            // pede permissão de microfone na 1ª execução: sem ela a voz não funciona.
            // no Android 13+ também pede permissão de notificação, usada pelo serviço
            // de voz em background.
            val permLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestMultiplePermissions()
            ) { /* resultado ignorado: de qualquer jeito o app continua */ }
            // With a Unit key this runs whenever setContent composes from scratch, for example
            // after the Activity is recreated. Permissions that are already granted come back
            // without showing a dialog.
            LaunchedEffect(Unit) {
                val perms = mutableListOf(Manifest.permission.RECORD_AUDIO)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // POST_NOTIFICATIONS only exists from API 33, so older devices only ask for
                    // the microphone.
                    perms += Manifest.permission.POST_NOTIFICATIONS
                }
                // The result is ignored. syncBackgroundVoice checks RECORD_AUDIO again itself
                // before starting the service.
                permLauncher.launch(perms.toTypedArray())
            }

            // ícone de clipe: escolhe qualquer arquivo, guarda e prepara para anexar
            // logo após a próxima mensagem digitada.
            val fileLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.GetContent()
            ) { uri ->
                if (uri != null) {
                    // The guessed name is only used when the provider reports no display name.
                    copyUriToAttachments(store, uri, "arquivo")?.let { (n, p) ->
                        pendingName = n; pendingPath = p
                        Toast.makeText(this, "Arquivo anexado: $n — escreva e envie", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            val imageLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.GetContent()
            ) { uri ->
                if (uri != null) {
                    copyUriToAttachments(store, uri, "imagem.jpg")?.let { (n, p) ->
                        pendingName = n; pendingPath = p
                        Toast.makeText(this, "Imagem anexada — escreva e envie", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            // câmera: devolve uma miniatura (Bitmap), gravada como JPEG só no
            // diretório de anexos do app.
            val cameraLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.TakePicturePreview()
            ) { bmp ->
                if (bmp != null) {
                    // TakePicturePreview gives back only a small Bitmap. It is written at JPEG
                    // quality 92 under a timestamped name so it doesn't collide with earlier
                    // photos.
                    val dest = File(store.attachmentsDir, "camera_${System.currentTimeMillis()}.jpg")
                    FileOutputStream(dest).use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
                    pendingName = dest.name
                    pendingPath = dest.absolutePath
                    Toast.makeText(this, "Foto anexada — escreva e envie", Toast.LENGTH_SHORT).show()
                }
            }

            // voz-para-texto da conversa: usa o recognizer nativo.
            val speechLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { res ->
                if (res.resultCode == RESULT_OK) {
                    // The recognizer's result list is ordered most likely first, so only the top
                    // candidate is sent.
                    val heard = res.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                        ?.firstOrNull()
                    // A blank or missing result sends nothing to the chat.
                    if (!heard.isNullOrBlank()) controller.send(heard)
                }
            }

            // provê os textos do idioma escolhido para toda a árvore de telas e, se o idioma
            // for da direita pra esquerda, troca TAMBÉM a direção do layout. Como o Compose
            // propaga a direção do pai pros filhos, basta sobrescrever LocalLayoutDirection
            // aqui — TODA a árvore da UI fica RTL embaixo.
            val appStrings = appStringsForTag(languageTag)
            // TextUtils reports direction with android.util.LayoutDirection constants, and these
            // are mapped here onto the Compose enum.
            val appLayoutDirection = if (
                TextUtils.getLayoutDirectionFromLocale(AppLanguages.localeFor(languageTag))
                == android.util.LayoutDirection.RTL
            ) LayoutDirection.Rtl else LayoutDirection.Ltr

            CompositionLocalProvider(
                LocalAppStrings provides appStrings,
                LocalLayoutDirection provides appLayoutDirection
            ) {
            DalratixTheme(darkTheme = darkTheme) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    if (showAuth) {
                        // passa o modo de "trocar perfil" (authCancellable) pra AuthScreen.
                        // Quando o onCancel é não-null, a AuthScreen pode voltar pra conversa
                        // atual sem trocar de perfil. Quando o usuário entra num perfil,
                        // atualizamos darkTheme/language/profileRefresh pra todas as telas
                        // pegarem o estado novo.
                        AuthScreen(
                            store = store,
                            onLoggedIn = {
                                darkTheme = store.darkTheme
                                languageTag = store.appLanguage
                                controller.reloadFromStore()
                                syncBackgroundVoice(store)
                                authCancellable = false
                                showAuth = false
                                profileRefresh++
                            },
                            onCancel = if (authCancellable) ({
                                // Cancelling only hides the auth screen. profileRefresh is not
                                // bumped, so the current conversation tree is shown again as it
                                // was.
                                showAuth = false
                            }) else null
                        )
                    } else {
                        // Only DalratixApp is rebuilt when the key changes. Theme, language and the
                        // launchers above stay as they are.
                        key(profileRefresh) {
                            DalratixApp(
                                controller = controller,
                                darkTheme = darkTheme,
                                onThemeChange = { v ->
                                    darkTheme = v
                                    // grava a escolha no AppStore.
                                    store.darkTheme = v
                                },
                                languageTag = languageTag,
                                onLanguageChange = { tag ->
                                    languageTag = tag
                                    store.appLanguage = tag
                                },
                                onLogout = {
                                    // sai da conta atual: limpa a sessão, para o serviço de voz
                                    // em segundo plano e volta pra tela de login/cadastro.
                                    store.logout()
                                    try { WakeWordService.stop(applicationContext) } catch (_: Exception) {}
                                    authCancellable = false
                                    showAuth = true
                                },
                                onSwitchAccount = {
                                    // salva o perfil atual e abre a tela de auth com o "Voltar"
                                    // habilitado, sem zerar a sessão.
                                    store.snapshotCurrentProfile()
                                    authCancellable = true
                                    showAuth = true
                                },
                                onDataChanged = {
                                    // troca de perfil dentro do app (sem deslogar). Refresca
                                    // tema/idioma na memória e incrementa o profileRefresh, que
                                    // é a chave do key{} em volta do DalratixApp e recria a árvore
                                    // inteira da UI, lendo a sessão do novo perfil.
                                    darkTheme = store.darkTheme
                                    languageTag = store.appLanguage
                                    controller.reloadFromStore()
                                    syncBackgroundVoice(store)
                                    profileRefresh++
                                },
                                onPickFile = { fileLauncher.launch("*/*") },
                                onPickImage = { imageLauncher.launch("image/*") },
                                onPasteImage = {
                                    // cola imagem da área de transferência: copia o conteúdo
                                    // do uri pra um arquivo local antes de anexar. Se colar
                                    // só texto, mostra um toast avisando pra colar normalmente
                                    // no campo de mensagem.
                                    val cm = getSystemService(ClipboardManager::class.java)
                                    val clip = cm?.primaryClip
                                    if (clip == null || clip.itemCount == 0) {
                                        Toast.makeText(
                                            this,
                                            "Nenhuma imagem na área de transferência. Copie uma imagem e tente de novo.",
                                            Toast.LENGTH_LONG
                                        ).show()
                                        // The label returns only from this onPasteImage lambda,
                                        // which is why it is named after DalratixApp: a lambda passed
                                        // as an argument takes the called function's name as its
                                        // implicit label. The rest of the composable tree is
                                        // untouched.
                                        return@DalratixApp
                                    }
                                    val item = clip.getItemAt(0)
                                    val imgUri = item.uri
                                    if (imgUri != null) {
                                        copyUriToAttachments(store, imgUri, "colada.jpg")?.let { (n, p) ->
                                            pendingName = n
                                            pendingPath = p
                                            Toast.makeText(this, "Imagem colada anexada", Toast.LENGTH_SHORT).show()
                                        } ?: Toast.makeText(
                                            this,
                                            "Nenhuma imagem na área de transferência. Copie uma imagem e tente de novo.",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    } else if (!item.text.isNullOrBlank()) {
                                        Toast.makeText(
                                            this,
                                            "A área de transferência tem texto, não imagem. Cole no campo de mensagem.",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    } else {
                                        Toast.makeText(
                                            this,
                                            "Nenhuma imagem na área de transferência. Copie uma imagem e tente de novo.",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                },
                                onRecordAudio = {
                                    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                                        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                                        // manda o tag do idioma do aplicativo como extra pro engine
                                        // de fala, pra ele saber qual variante usar.
                                        putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                                            AppLanguages.speechTag(store.appLanguage))
                                        // The prompt text comes from the strings of the current
                                        // composition, so it follows a language change
                                        // immediately.
                                        putExtra(RecognizerIntent.EXTRA_PROMPT, appStrings.voiceConversation)
                                    }
                                    try { speechLauncher.launch(intent) } catch (e: Exception) {
                                        Toast.makeText(
                                            this, "Reconhecimento de voz indisponível neste aparelho",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                },
                                onCamera = {
                                    // abre a câmera nativa. A miniatura chega como Bitmap e o
                                    // callback grava ela como JPEG no attachmentsDir.
                                    try { cameraLauncher.launch(null) } catch (e: Exception) {
                                        Toast.makeText(this, "Câmera indisponível", Toast.LENGTH_SHORT).show()
                                    }
                                },
                                pendingAttachmentName = pendingName,
                                pendingAttachmentPath = pendingPath,
                                onClearPendingAttachment = {
                                    pendingName = null; pendingPath = null
                                },
                                openVoiceSignal = openVoiceSignal
                            )
                        }
                    }
                }
            }
            }
        }
    }

    /** Descobre o nome do arquivo escolhido (pra mostrar no anexo). */
    private fun queryDisplayName(uri: Uri): String? {
        return try {
            contentResolver.query(uri, null, null, null, null)?.use { c ->
                val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // getColumnIndex gives -1 when the provider has no DISPLAY_NAME column, and
                // moveToFirst is false on an empty cursor. Either case yields null, so the caller
                // falls back to its guessed name.
                if (idx >= 0 && c.moveToFirst()) c.getString(idx) else null
            }
        } catch (e: Exception) { null }
    }

    /**
     * Garante que o estado da voz em segundo plano bata com a configuração: se o usuário
     * ativou, definiu o nome do bot, concedeu o áudio e já entrou num perfil, inicia o
     * serviço de foreground. Caso contrário, para.
     */
    private fun syncBackgroundVoice(store: AppStore) {
        // A blank wake name means background voice is treated as off, even when the toggle is
        // enabled.
        val wantsBackground = store.backgroundVoiceEnabled && store.wakeName.isNotBlank()
        val micOk = ContextCompat.checkSelfPermission(
            this, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        // só inicia se o usuário já entrou num perfil. Se não, mantém parado.
        val ok = wantsBackground && micOk && store.hasChosenEntry
        if (ok) {
            try { WakeWordService.start(applicationContext) } catch (_: Exception) {}
        } else {
            // quando o usuário desliga a opção OU não tem áudio, garante que nenhum
            // serviço de voz fique vivo "fantasma" mostrando notificação
            try { WakeWordService.stop(applicationContext) } catch (_: Exception) {}
        }
    }

    /**
     * Copia o conteúdo de [uri] para a pasta de anexos do app e devolve (nome, caminho).
     * [guessedName] é usado só se não soubermos o nome real do arquivo.
     */
    private fun copyUriToAttachments(store: AppStore, uri: Uri, guessedName: String): Pair<String, String>? {
        return try {
            val name = queryDisplayName(uri) ?: guessedName
            // Dropping everything up to the last slash keeps the copy inside attachmentsDir even
            // when the provider's display name contains path segments. For example, "a/b/foto.png"
            // is saved as "<millis>_foto.png". The returned display name is still the unstripped
            // one.
            val fileName = name.substringAfterLast('/')
            // The millisecond prefix keeps two picks of the same file from overwriting each other,
            // as in 1700000000000_foto.png and 1700000000450_foto.png.
            val dest = File(store.attachmentsDir, "${System.currentTimeMillis()}_$fileName")
            contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(dest).use { output -> input.copyTo(output) }
            }
            // A missing or zero-byte copy counts as failure. That covers openInputStream returning
            // null, where no stream is opened and no file is created.
            if (dest.exists() && dest.length() > 0) name to dest.absolutePath else null
        } catch (e: Exception) { null }
    }
}
