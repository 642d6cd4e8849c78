/*
 * Turns a user's free-text description of a problem into one fixed, Portuguese step-by-step
 * answer, with no network call and no stored data. respond first passes the text through norm,
 * which lowercases it and strips diacritics. It then walks an ordered when in which every branch
 * asks has whether any of its keywords occurs in that text; the first true branch supplies the
 * reply, and the else branch answers everything left over. The object holds no mutable state, so
 * calls are independent. The order of branches alone decides which reply wins when a text touches
 * several topics.
 */
package com.dalratix.bot.domain

import java.text.Normalizer

/**
 * Responde dificuldades mais comuns SEM precisar de IA, de API ou de internet.
 *
 * É o que sustenta o "responder na hora": quando a tela de ajuda não tem uma
 * API preenchida para consultar, o app monta um guia passo a passo a partir do
 * tema que o usuário descreveu. Não inventa nada e não usa dado do usuário.
 */
object LocalHelpResponder {

    // Minúsculas e sem acentos, para casar as palavras-chave de forma simples.
    private fun norm(s: String): String {
        // Kotlin's lowercase() is locale-invariant, so the result does not depend on the device
        // language. Lowering before decomposing means "É" and "é" end up as the same base letter
        // plus the same mark, which the next step then removes.
        val low = s.lowercase()
        // NFD splits an accented letter into its base letter plus combining marks, and the \p{Mn}
        // regex deletes those marks. For example, "Não há Configurações" becomes "nao ha
        // configuracoes", since ç decomposes to c plus a cedilla mark. Only nonspacing marks are
        // removed; hyphens, dots, digits and spaces stay, which is why keys like "e-mail" and
        // "dev.meta" still match. Only the user's text goes through here, so every keyword in
        // respond must be written already lowercase and unaccented.
        return Normalizer.normalize(low, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
    }

    /**
     * Returns true as soon as one key occurs anywhere in t. Matching is plain substring search,
     * not whole words, so a stem such as "aposentad" or "trav" covers every ending ("aposentado",
     * "aposentadas", "travou"). A call with no keys returns false, because any over an empty array
     * is false.
     */
    private fun has(t: String, vararg keys: String): Boolean = keys.any { t.contains(it) }

    /**
     * Always returns one of the fixed reply strings and never an empty one, because the else
     * branch answers any text that no keyword matches, including empty or blank input. The raw
     * text is only read for matching; no part of it is copied into the reply, so the same topic
     * always yields the same wording whatever else the user typed.
     */
    fun respond(rawText: String): String {
        // The text is normalized once here and reused by every has call below, so each keyword
        // list is compared against the same lowercase, unaccented string.
        val t = norm(rawText)
        // Branches are tested top to bottom and the first match wins, so moving a branch changes
        // the answer for any text that hits several topics. Error codes come first, then
        // per-service setup, then broader topics, and finally the general FAQ. Example:
        // "configurações de voz" normalizes to "configuracoes de voz". No earlier key matches it,
        // so it reaches the lost-settings branch through the key "configuracoes" before the voice
        // branch is ever tested.
        return when {
            // ---- erros de API: explica a CAUSA e a CORREÇÃO, não só o número ----
            has(t, "503", "sobrecarreg", "overload", "servidor ocupado", "indisponivel") ->
                "Erro 503 = o servidor do provedor de IA está sobrecarregado, não é defeito do DalratixBot nem da sua chave.\n" +
                "1) Aguarde alguns minutos e envie de novo.\n" +
                "2) Se continuar, troque o provedor em Configurações > Raciocínio LLM (ex.: de Gemini para Groq) e salve.\n" +
                "3) Confira sua internet. Suas configurações não se perdem trocando de provedor."

            // This branch is listed after 503, so a text naming both codes gets the overload
            // reply. Example: "Erro 429 no Gemini" normalizes to "erro 429 no gemini". None of the
            // 503 keys match, "429" hits here, and the Gemini setup branch further down is never
            // reached.
            has(t, "429", "limite de uso", "quota", "cota", "rate limit", "muitas requisicoes", "too many") ->
                "Erro 429 = você bateu no limite de uso do provedor (cota do plano gratuito ou muitas mensagens seguidas).\n" +
                "1) Aguarde um pouco (minutos a algumas horas, conforme o provedor) e tente de novo.\n" +
                "2) Ou troque para outro provedor com chave preenchida em Configurações > Raciocínio LLM.\n" +
                "3) Nos sites dos provedores dá para ver seu uso/cota e, se quiser, assinar um plano maior."

            // 401 and 403 share one reply, both treated as a refused key. Phrases like "chave
            // invalida" and "permissao negada" are written without accents because they are
            // compared against normalized text.
            has(t, "401", "403", "chave invalida", "api key not valid", "unauthorized", "permissao negada", "sem permissao") ->
                "Erro 401/403 = a chave de API foi recusada (inválida, revogada ou sem permissão/créditos).\n" +
                "1) Abra Configurações > Raciocínio LLM e confira se a chave colada é do provedor selecionado, sem espaços no começo/fim.\n" +
                "2) Gere uma chave nova no site oficial do provedor (embaixo do campo da chave tem o passo a passo e o botão do site), cole e salve.\n" +
                "3) Em provedores pagos (Claude/OpenAI), confira se a conta tem créditos. Nunca compartilhe sua chave."

            // This branch is checked before 400, so a text quoting 404 and 400 together gets this
            // reply. The stems "aposentad" and "descontinuad" also catch feminine and plural
            // forms.
            has(t, "404", "modelo nao existe", "model not found", "aposentad", "descontinuad", "retired") ->
                "Erro 404 costuma ser nome de modelo que não existe mais (o provedor aposentou o modelo).\n" +
                "1) Abra Configurações > Raciocínio LLM.\n" +
                "2) No campo Modelo, apague o nome antigo e deixe o padrão atual do provedor (ex.: Gemini gemini-3.8-flash; Groq openai/gpt-oss-120b; Claude claude-haiku-5-5; ChatGPT gpt-4o-mini; Muse muse-spark-1.3).\n" +
                "3) Toque em “Salvar motor de raciocínio” e tente de novo. O app também tenta migrar modelos aposentados sozinho ao salvar."

            // Placed after the 401, 403 and 404 branches. The substring "400" is not contained in
            // "401", "403" or "404", so those codes never land here through their own digits.
            has(t, "400", "bad request", "formato do modelo", "model name") ->
                "Erro 400 costuma ser formato/nome de modelo errado ou pedido recusado pelo provedor.\n" +
                "1) Em Configurações > Raciocínio LLM, confira o campo Modelo: só o nome do modelo, sem aspas, sem espaços e sem “models/” na frente.\n" +
                "2) Se não souber, volte ao modelo padrão do provedor e salve.\n" +
                "3) Confira se a chave é do mesmo provedor selecionado e tente de novo."

            // ---- como preencher a API de cada provedor (com link + expectativa) ----
            has(t, "gemini", "ai studio", "google ai") ->
                "Para preencher a API do Gemini (grátis com limites):\n" +
                "1) Entre em aistudio.google.com/apikey com sua conta Google.\n" +
                "2) Toque em “Create API key” e copie a chave.\n" +
                "3) No DalratixBot: Configurações > Raciocínio LLM > provedor Gemini > cole a chave no campo “Chave de API do Gemini”.\n" +
                "4) Toque em “Salvar motor de raciocínio”. Pronto — não compartilhe a chave com ninguém."

            // Every per-service branch sits above the generic "api"/"chave" branch. So "como pegar
            // a api da groq?" finds no Gemini key, hits "groq" here, and gets this guide rather
            // than the generic one. The same holds for each service below.
            has(t, "groq") ->
                "Para preencher a API da Groq (grátis com limites, respostas rápidas):\n" +
                "1) Entre em console.groq.com/keys e faça login/crie a conta.\n" +
                "2) Toque em “Create API Key” e copie a chave.\n" +
                "3) No DalratixBot: Configurações > Raciocínio LLM > provedor Groq > cole a chave.\n" +
                "4) Toque em “Salvar motor de raciocínio”."

            // When a text names Claude together with an OpenAI product, this branch wins because
            // it is tested first.
            has(t, "claude", "anthropic") ->
                "Para preencher a API do Claude (Anthropic; uso normalmente pago, com créditos):\n" +
                "1) Entre em console.anthropic.com e faça login/crie a conta.\n" +
                "2) Abra API Keys > criar chave (Create Key) e copie.\n" +
                "3) No DalratixBot: Configurações > Raciocínio LLM > provedor Claude > cole a chave.\n" +
                "4) Toque em “Salvar motor de raciocínio”."

            // "gpt" also matches inside "chatgpt" and model names such as "gpt-4o-mini", so any of
            // those reaches this branch unless an earlier one has already matched.
            has(t, "chatgpt", "openai", "gpt") ->
                "Para preencher a API do ChatGPT (OpenAI; uso normalmente pago, com créditos):\n" +
                "1) Entre em platform.openai.com/api-keys e faça login/crie a conta.\n" +
                "2) Toque em “Create new secret key” e copie (só aparece uma vez).\n" +
                "3) No DalratixBot: Configurações > Raciocínio LLM > provedor ChatGPT > cole a chave.\n" +
                "4) Toque em “Salvar motor de raciocínio”."

            // "dev.meta" keeps its dot because norm removes only combining marks, so a site name
            // typed by the user still matches.
            has(t, "muse", "meta ai", "dev.meta") ->
                "Para preencher a API do Muse (Meta):\n" +
                "1) Entre em dev.meta.ai e faça login.\n" +
                "2) Abra API Keys, crie uma chave e copie.\n" +
                "3) No DalratixBot: Configurações > Raciocínio LLM > provedor Muse > cole a chave (modelo padrão muse-spark-1.3).\n" +
                "4) Toque em “Salvar motor de raciocínio”. Confira no site da Meta se há uso gratuito ou cobrança."

            // The voice-service branches come before the generic voice branch and the generic key
            // branch. So "chave da ElevenLabs não funciona" gets this setup guide, not the
            // microphone checklist or the API-key guide.
            has(t, "elevenlabs") ->
                "Para preencher a chave de voz da ElevenLabs (grátis limitado, depois pago):\n" +
                "1) Entre em elevenlabs.io e faça login/crie a conta.\n" +
                "2) Abra perfil/configurações > API Keys, crie/copie a chave.\n" +
                "3) No DalratixBot: Configurações > Voz > ferramenta ElevenLabs > cole a chave e toque em “Salvar chave de voz”.\n" +
                "4) Para salvar uma voz, copie o Voice ID na biblioteca de vozes do site e cole em “ID da voz”. Sem chave, ele usa a voz do celular."

            // A text naming both ElevenLabs and Cartesia gets the ElevenLabs reply, since that
            // branch is tested first. Only texts without "elevenlabs" reach this one.
            has(t, "cartesia") ->
                "Para preencher a chave de voz da Cartesia (grátis limitado, depois pago):\n" +
                "1) Entre em play.cartesia.ai/keys e faça login/crie a conta.\n" +
                "2) Crie uma API key e copie a chave inteira (começa com sk_car_), sem espaços.\n" +
                "3) No DalratixBot: Configurações > Voz > ferramenta Cartesia > cole a chave e toque em “Salvar chave de voz”. Chave da ElevenLabs não funciona neste campo.\n" +
                "4) O ID de cada voz fica na biblioteca de vozes do site. Sem chave, ele usa a voz do celular."

            // Matches the service name or phrases about finding a song, so accented input such as
            // "que música" arrives here as "que musica". "criar musica" is not in this list; it
            // falls through to the branch on what the app does not make.
            has(t, "audd", "encontrar musica", "identificar musica", "que musica", "reconhecer musica") ->
                "Para encontrar/identificar músicas:\n" +
                "1) Entre em dashboard.audd.io, crie a conta grátis e copie seu api_token.\n" +
                "2) No DalratixBot, abra “Encontrar músicas” no menu, cole o token e toque em “Ativar e ouvir”.\n" +
                "3) Permita o microfone, saia do app e deixe a música tocar perto do celular (sem fone, se for neste aparelho).\n" +
                "O resultado (nome, artista e link do YouTube) aparece no chat. Tem testes gratuitos; depois pode ser pago."

            // Any text mentioning Instagram lands here even if YouTube is also named, because the
            // YouTube branch is tested next.
            has(t, "instagram") ->
                "Para conectar o Instagram (grátis, só conta profissional):\n" +
                "1) Deixe sua conta como Comercial ou Criador de conteúdo.\n" +
                "2) Entre em developers.facebook.com > seu app da Meta > Instagram > API setup with Instagram business login > Generate token e copie o token.\n" +
                "3) No DalratixBot: Configurações > Instagram e YouTube > cole o token e toque em “Conectar Instagram”.\n" +
                "4) Depois pergunte no chat: “como está meu Instagram?”."

            // "meu canal" lets a question about the channel match without the word YouTube. Texts
            // naming both YouTube and Gmail get this reply, since it is tested first.
            has(t, "youtube", "meu canal") ->
                "Para conectar o YouTube (grátis):\n" +
                "1) No app Android: Configurações > Instagram e YouTube > “Conectar YouTube” e autorize com a conta Google do canal. Isso usa seu projeto no Google Cloud com a YouTube Data API v3 ativada e seu e-mail como usuário de teste.\n" +
                "2) Na versão web: cole um token OAuth do Google (escopo youtube.readonly) no campo Token do YouTube e conecte; tokens assim expiram em cerca de 1 hora.\n" +
                "3) Depois pergunte no chat: “como está meu canal no YouTube?”."

            // Both "e-mail" and "email" are listed because norm keeps the hyphen, so neither
            // spelling contains the other. "caixa de entrada" catches questions that name neither.
            has(t, "gmail", "e-mail", "email", "caixa de entrada") ->
                "Para conectar o Gmail:\n" +
                "No app Android, o caminho mais simples é a senha de app:\n" +
                "1) Ative a verificação em 2 etapas na sua Conta Google.\n" +
                "2) Entre em myaccount.google.com/apppasswords, crie uma senha de app de 16 dígitos e copie.\n" +
                "3) Ative o IMAP nas configurações do Gmail.\n" +
                "4) No DalratixBot: Configurações > Gmail sem Google Cloud > preencha seu Gmail e a senha de app > “Conectar com senha de app”. Não use sua senha normal.\n" +
                "Na web, a conexão é por token OAuth do Google (a senha de app/IMAP não funciona no navegador). Depois peça no chat: “mostre meus e-mails não lidos”."

            // "evento" and "compromisso" send appointment wording here. This branch precedes the
            // generic API branch, so "agenda não responde" gets the calendar reply even though
            // "nao responde" is a key further down.
            has(t, "calendario", "agenda", "compromisso", "evento") ->
                "Calendário:\n" +
                "1) No app Android: Configurações > Gmail, Calendário, Horário e Clima > “Permitir calendário” e aceite as permissões.\n" +
                "2) Depois peça no chat: “minha agenda de hoje” ou “agende dentista amanhã às 15h”.\n" +
                "Na web, os eventos ficam no calendário da própria web (neste navegador), criados pelo chat ou em Configurações."

            // "tempo agora" is a phrase key, so the word "tempo" on its own does not select this
            // branch. Accented "previsão" matches as "previsao".
            has(t, "clima", "tempo agora", "previsao", "chover", "temperatura") ->
                "Clima e horário não precisam de chave de API:\n" +
                "1) Pergunte no chat “que horas são?”, “clima agora” ou “clima em São Paulo”.\n" +
                "2) Para o clima da sua localização, permita a localização quando o app/navegador pedir (Configurações > Atualizar clima).\n" +
                "Se não permitir, é só dizer o nome da cidade."

            // ---- qual provedor escolher ----
            has(t, "qual provedor", "qual api", "qual ia", "melhor provedor", "gratis", "de graca", "sem pagar", "comecar") ->
                "Para começar sem pagar: Gemini e Groq têm uso gratuito com limites.\n" +
                "• Gemini: chave em aistudio.google.com/apikey (conta Google).\n" +
                "• Groq: chave em console.groq.com/keys (respostas bem rápidas).\n" +
                "Claude (Anthropic) e ChatGPT (OpenAI) normalmente cobram pelo uso da API. Muse é pela Meta (dev.meta.ai).\n" +
                "Você pode preencher mais de um e trocar quando quiser em Configurações > Raciocínio LLM — trocar não apaga as outras chaves. Embaixo de cada campo tem o passo a passo do site certo."

            // ---- privacidade de chaves ----
            has(t, "privacidade", "seguranca das chaves", "minhas chaves", "onde ficam as chaves") ->
                "Suas chaves ficam guardadas no seu perfil neste aparelho — no Android, cifradas com o Keystore e com as Configurações pedindo o bloqueio do celular; na web, ocultas até você confirmar mostrar.\n" +
                "O chat vai direto ao provedor de IA que você configurou, com a sua chave. Ajuda/feedback nunca inclui suas chaves.\n" +
                "Cuidados: nunca compartilhe chave/token/senha de app, não mande foto da tela com a chave visível e, se vazar, revogue/regenere a chave no site do provedor.\n" +
                "Em Configurações > Segurança e privacidade dá para exportar backup cifrado e apagar seus dados."

            // ---- API / IA e respostas ----
            has(t, "api", "chave", "preencher", "configurar a ia", "nao responde", "modo local", "sem resposta", "resposta limitada") ->
                "O DalratixBot usa a SUA chave de API do provedor de IA escolhido — sem chave, ele responde só no modo local, limitado.\n" +
                "1) Escolha um provedor em Configurações > Raciocínio LLM. Para começar de graça: Gemini (aistudio.google.com/apikey) ou Groq (console.groq.com/keys).\n" +
                "2) No site do provedor, crie a chave e copie.\n" +
                "3) Cole no campo “Chave de API” (embaixo dele tem o guia do provedor escolhido e o botão para abrir o site).\n" +
                "4) Toque em “Salvar motor de raciocínio” e mande uma mensagem no chat para testar. Nunca compartilhe sua chave."

            // ---- login / perdi / migrar ----
            has(t, "perdi", "sumiu", "sumiram", "apagou", "outro celular", "troquei de celular", "novo celular", "configuracoes", "nao aparecem", "nao voltou", "backup") ->
                "Suas APIs e configurações ficam salvas no perfil da sua conta (ou convidado) NESTE aparelho/navegador. Sair da conta não apaga nada: entrar de novo com a mesma conta aqui traz tudo de volta já preenchido.\n" +
                "Para levar a outro celular ou para a web sem perder nada:\n" +
                "1) No aparelho atual: Configurações > Segurança e privacidade > crie a senha do backup > “Exportar backup cifrado” e guarde o arquivo.\n" +
                "2) No outro aparelho/web: Configurações > Segurança e privacidade > “Importar backup”, escolha o arquivo e digite a mesma senha.\n" +
                "Tudo volta já preenchido. Atualizar o app instalando por cima (sem desinstalar) também mantém tudo."

            // This branch is tested after the lost-settings branch. So "perdi a senha da conta"
            // matches "perdi" there first, and only texts with none of those keys reach this login
            // reply.
            has(t, "login", "conta", "convidado", "visitante", "cadastro", "entrar", "senha da conta") ->
                "Você pode usar sem login: na tela inicial toque em “Continuar sem login” (convidado) — suas APIs e configurações ficam salvas neste aparelho.\n" +
                "Se fizer login depois pela primeira vez, o que você já preencheu como convidado vai para a sua conta, sem perder nada.\n" +
                "Entrar de novo com a mesma conta neste aparelho traz suas configurações de volta; trocar de conta não mistura perfis. Para outro aparelho, use o backup cifrado em Configurações > Segurança e privacidade."

            // ---- voz em segundo plano / activation word ----
            has(t, "nome de chamada", "ativacao", "segundo plano", "chamar pelo nome", "acordar", "wake") ->
                "Voz em segundo plano (app Android):\n" +
                "1) Configurações > Voz: escreva um nome de chamada (ex.: Luna), toque em “Salvar nome” e ligue “Segundo plano”.\n" +
                "2) Permita o microfone (e notificações). Fica uma notificação permanente enquanto ouve — usa mais bateria.\n" +
                "3) Diga o nome escolhido: ele responde “Olá, Ravena! Como posso ajudar?” e abre o microfone. Depois responde e ouve a próxima pergunta sem repetir o nome.\n" +
                "Diga “parar” ou “encerrar conversa” para voltar a esperar o nome. Na web não há escuta fora do navegador."

            // ---- voz ----
            // "gerar audio" is left to the branch on what the app doesn't make.
            has(t, "voz", "falar", "fala", "ouvir", "ouve", "microfone", "audio", "nao escuta") && !has(t, "gerar audio") ->
                "Se a voz não fala ou não ouve:\n" +
                "1) Permita o microfone quando o app/navegador pedir (no Android: Configurações do celular > Apps > DalratixBot > Permissões > Microfone).\n" +
                "2) Confira o volume de mídia e se não está no silencioso/fone desconectado.\n" +
                "3) Sem chave ElevenLabs/Cartesia, ele usa a voz do celular/navegador — isso é normal. Com chave, confira em Configurações > Voz se a chave e o ID da voz estão salvos.\n" +
                "4) No chat, tocar no alto-falante de uma mensagem de novo PARA a fala. Na web, mantenha a aba aberta durante a conversa por voz."

            // ---- atualizar / instalar ----
            has(t, "atualizar", "atualizacao", "nova versao", "versao nova") ->
                "Para atualizar o DalratixBot:\n" +
                "1) Entre no site oficial chatbot-app.example > Downloads.\n" +
                "2) Baixe o APK mais novo e instale POR CIMA do atual, sem desinstalar — assim suas APIs e configurações ficam.\n" +
                "3) O app avisa quando há versão nova e em Configurações > Atualizações dá para verificar. A versão web se atualiza sozinha ao recarregar a página.\n" +
                "O DalratixBot não está na Play Store; baixe só do site oficial."

            // Placed after the update branch. "instalar a nova versão" becomes "instalar a nova
            // versao" and gets the update reply through "nova versao"; only texts with "instalar",
            // "apk" or "download" but no update wording come here.
            has(t, "instalar", "apk", "baixar", "download", "play store") ->
                "Para baixar e instalar (Android):\n" +
                "1) Entre em chatbot-app.example > Downloads e baixe o APK.\n" +
                "2) Abra o arquivo baixado (mantenha o nome terminando em .apk).\n" +
                "3) Se o Android pedir, permita instalar apps do navegador/arquivos.\n" +
                "4) Para atualizar depois, instale a versão nova por cima, sem desinstalar, para manter suas configurações.\n" +
                "No PC, use a versão web do site (Windows instalável ainda não existe). O DalratixBot não está na Play Store."

            // ---- privacidade ----
            has(t, "privacidade", "seguranca", "seguro", "roubar", "vazar", "minhas chaves", "onde ficam") ->
                "Suas chaves ficam guardadas no seu perfil neste aparelho/navegador — no Android, cifradas com o Keystore e com as Configurações pedindo o bloqueio do celular; na web, ocultas até você confirmar mostrar.\n" +
                "O chat vai direto ao provedor de IA que você configurou, com a sua chave. Ajuda/feedback nunca inclui suas chaves.\n" +
                "Cuidados: nunca compartilhe chave/token/senha de app, não mande foto da tela com a chave visível e, se vazar, revogue/regenere a chave no site do provedor.\n" +
                "Em Configurações > Segurança e privacidade dá para exportar backup cifrado e apagar seus dados."

            // ---- ajustes ----
            has(t, "idioma", "lingua", "language", "portugues", "ingles") ->
                "Para mudar o idioma: Configurações > Idioma, escolha na lista (ou “Automático” para seguir o aparelho/navegador).\n" +
                "O idioma escolhido vale para as respostas da IA, reconhecimento de voz, voz local e textos principais da interface."

            // Tested after the language branch, so a text asking about both the language and the
            // dark theme gets the language reply.
            has(t, "tema", "escuro", "claro", "cor do app", "aparencia") ->
                "Para trocar o tema: Configurações > Aparência e alterne entre Roxo Escuro e Modo Claro. A troca é instantânea e fica salva no seu perfil."

            // "fixada" is listed beside "fixar" because "fixada" does not contain "fixar" as a
            // substring. "pin" catches the English wording.
            has(t, "fixar", "fixada", "pin") ->
                "Para fixar uma conversa: na lista de conversas (menu lateral), use a opção de fixar na conversa desejada. Conversas fixadas ficam no grupo “Fixadas”, no topo, para você achar rápido. Desfixar é no mesmo lugar."

            // A text that also mentions "backup" matches the lost-settings branch much earlier. So
            // "exportar backup" gets the backup migration reply, never this conversation-export
            // one.
            has(t, "exportar", "compartilhar conversa", "salvar conversa") ->
                "Para exportar/compartilhar uma conversa: abra a conversa e use a opção de exportar/compartilhar no menu dela — o texto vai para o app que você escolher. Arquivos gerados (códigos/documentos) ficam na biblioteca de arquivos."

            // "lembre" is listed apart from "lembrar" because neither contains the other.
            // "memoria" matches "memória" once accents are stripped.
            has(t, "memoria", "lembrar", "lembre") ->
                "Memória: diga no chat “lembre que …” ou adicione manualmente em Configurações > Memória. O DalratixBot usa essas memórias nas conversas do seu perfil. Apagar uma conversa remove as memórias dela; em Configurações dá para apagar memórias uma a uma ou todas."

            // ---- o que o app NÃO faz ----
            has(t, "imagem", "foto", "desenho", "gerar audio", "criar musica", "mp3") ->
                "O DalratixBot não cria imagens nem áudios. Você pode anexar uma imagem sua no chat para ele comentar/analisar, conversar por voz e encontrar músicas tocando perto do aparelho — mas geração de imagem/áudio não faz parte do app."

            // The stem "trav" catches "travou" and "travando". A text quoting "503" never gets
            // here, because the overload branch at the top tests that code first.
            has(t, "lento", "demora", "processando", "trav", "nao carrega") ->
                "Demora ou “processando” longo costuma ser o provedor de IA sobrecarregado (ex.: erro 503) ou conexão fraca.\n" +
                "1) Aguarde e tente de novo.\n" +
                "2) Troque o provedor/modelo em Configurações > Raciocínio LLM.\n" +
                "3) Confira sua internet e se a chave está válida.\n" +
                "Se travar sempre na mesma tela, envie um bug para o desenvolvedor descrevendo o passo a passo."

            // ---- denúncia / feedback ----
            has(t, "denuncia", "denunciar", "abuso") ->
                "Para denunciar: toque na bandeira numa mensagem do chat ou vá em Configurações > Ajuda, feedback e denúncia, escolha “Denúncia”, a categoria e descreva. Depois envie para o desenvolvedor. Não inclua suas chaves de API no texto."

            // This is the last keyword branch before the fallback. The report branch just above is
            // tested first, so a text asking both to report abuse and to send feedback gets the
            // report reply.
            has(t, "feedback", "sugestao", "bug") ->
                "Para enviar bug/feedback ao desenvolvedor: Configurações > Ajuda, feedback e denúncia, escolha o tipo, descreva o que aconteceu (o que fez, o que esperava e o que deu errado) e envie. “Responder agora” é só para dificuldades e responde na hora, mesmo sem API preenchida."

            // ---- padrão (FAQ geral) — SEMPRE vira guia, nunca dead-end silencioso ----
            else ->
                "Vamos por partes — os problemas mais comuns se resolvem assim:\n" +
                "1) IA não responde direito: confira a chave em Configurações > Raciocínio LLM (embaixo do campo tem o guia com o site do provedor; Gemini e Groq são grátis com limites).\n" +
                "2) Erro com número: 401/403 = chave recusada; 404 = modelo aposentado; 429 = limite de uso; 503 = provedor sobrecarregado.\n" +
                "3) Configurações sumiram: entre com a mesma conta neste aparelho ou importe o backup cifrado (Configurações > Segurança e privacidade).\n" +
                "4) Voz: permita o microfone e confira Configurações > Voz.\n" +
                "Se não resolver, troque para “Enviar para o desenvolvedor” aqui nesta tela e descreva o passo a passo do que aconteceu — ele responde ou corrige."
        }
    }
}
