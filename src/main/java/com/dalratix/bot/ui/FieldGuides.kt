/*
 * Holds the app's field help as FieldGuide values: Portuguese text, plus a link target and its
 * label where the guide points to a site. The fixed guides are vals set up once when the object is
 * first accessed, while three functions build a new guide from a provider string on every call.
 * llm matches exact uppercase codes and otherwise falls back to generic text without a link, so
 * "gemini" gets the fallback. voiceKey and voiceId pick Cartesia content only for exactly
 * "Cartesia"; any other string, even "cartesia", gets ElevenLabs content, though voiceId still
 * puts the given name into its text and label.
 */
package com.dalratix.bot.ui

/**
 * Orientações em português simples de cada campo do app:
 * o que é, onde pegar e o passo a passo para preencher.
 */
object FieldGuides {

    /**
     * Built with the text alone, so url and urlLabel take whatever defaults FieldGuide declares,
     * and this guide carries no link. The same applies to every other text-only guide below.
     */
    val model = FieldGuide(
        "O que é: o nome do modelo de IA usado pelo provedor escolhido. Se não souber, " +
            "deixe como está (o padrão já vem preenchido e funciona). Só troque se o " +
            "provedor tiver aposentado o modelo ou se você quiser outro modelo da sua " +
            "conta — copie o nome exatamente como aparece no site do provedor, sem espaços."
    )

    /**
     * Help for the provider picker, not for a key field. It tells the user that each provider
     * keeps its own key, so its wording should stay in step with the per-provider guides returned
     * by llm.
     */
    val provider = FieldGuide(
        "Escolha qual IA vai responder. Cada provedor usa a SUA própria chave (campo " +
            "abaixo): trocar de provedor não apaga as chaves dos outros. Sem nenhuma " +
            "chave, o DalratixBot responde no modo local, limitado. Para começar de graça, " +
            "Gemini e Groq têm uso gratuito com limites."
    )

    /**
     * Text only. It names the button label “Salvar nome” literally, so renaming that button on
     * screen leaves this text out of date.
     */
    val displayName = FieldGuide(
        "Escreva como você quer ser chamado nas conversas (nome ou apelido). É só um " +
            "nome de exibição neste aparelho — não é login nem senha. Toque em " +
            "“Salvar nome”."
    )

    /**
     * The sample wake word and the spoken greeting quoted here are plain text. Nothing in this
     * object sets or checks the wake word; the guide only describes the steps.
     */
    val wakeName = FieldGuide(
        "Escreva a palavra/nome que você vai falar para chamar o DalratixBot em segundo " +
            "plano (ex.: Luna). Depois salve o nome e ligue “Segundo plano”. Ao ouvir " +
            "esse nome, ele responde “Olá, esquitini! Como posso ajudar?” e abre o " +
            "microfone."
    )

    /**
     * This text points the user to the app-password field below. It expects this guide to be shown
     * above the one in gmailAppPassword.
     */
    val gmailEmail = FieldGuide(
        "Escreva o endereço do seu Gmail (ex.: voce@gmail.com), o mesmo da conta onde " +
            "você vai criar a senha de app no campo abaixo."
    )

    /**
     * Passes url and urlLabel by name after the text. The order of FieldGuide's later parameters
     * therefore does not matter here, and the link fields can be left out, as the text-only guides
     * do.
     */
    val gmailAppPassword = FieldGuide(
        "O que é: uma senha especial de 16 dígitos só para o DalratixBot acessar seu " +
            "Gmail — NÃO é a senha normal da sua conta. Como pegar: ative a verificação " +
            "em 2 etapas na Conta Google, entre em myaccount.google.com/apppasswords, " +
            "crie uma senha de app, copie os 16 dígitos e cole aqui. Ative também o IMAP " +
            "nas configurações do Gmail. Depois toque em “Conectar com senha de app”. É " +
            "grátis.",
        url = "https://myaccount.google.com/apppasswords",
        urlLabel = "Criar senha de app",
    )

    /**
     * Uses the same link target and label as youtube. Its text also names the app-password
     * alternative by its section title, so that title and this string have to change together.
     */
    val gmailOAuth = FieldGuide(
        "Este botão abre a autorização oficial do Google (sem você digitar senha aqui). " +
            "Para funcionar, o projeto no Google Cloud precisa ter a Gmail API ativada, " +
            "tela de consentimento OAuth, seu e-mail como usuário de teste e cliente OAuth " +
            "Android com o pacote e o SHA-1 mostrados nesta tela. Se der erro, use a " +
            "alternativa mais simples: “Gmail sem Google Cloud (senha de app)”, logo abaixo.",
        url = "https://console.cloud.google.com",
        urlLabel = "Abrir Google Cloud",
    )

    /**
     * Carries the developer site as its link. The text describes the token as account access that
     * must not be shared, which is why the guide repeats the warning at the end.
     */
    val instagramToken = FieldGuide(
        "O que é: o token que autoriza o DalratixBot a ver dados da sua conta profissional " +
            "do Instagram. Como pegar: sua conta precisa ser Comercial ou Criador de " +
            "conteúdo; entre em developers.facebook.com, abra seu app da Meta > Instagram " +
            "> API setup with Instagram business login > Generate token, copie o token e " +
            "cole aqui. Depois toque em “Conectar Instagram”. É grátis (conta profissional). " +
            "Nunca compartilhe o token.",
        url = "https://developers.facebook.com",
        urlLabel = "Abrir Meta for Developers",
    )

    /**
     * Reuses gmailOAuth's link and label, and its text refers back to the Gmail section's cloud
     * project. If one of the two guides changes its target, the other should be checked too.
     */
    val youtube = FieldGuide(
        "Este botão abre a autorização oficial do Google para o seu canal — você não " +
            "digita senha nem token aqui. Usa o mesmo projeto do Google Cloud da seção do " +
            "Gmail; ative nele também a YouTube Data API v3 e deixe seu e-mail como usuário " +
            "de teste. É grátis.",
        url = "https://console.cloud.google.com",
        urlLabel = "Abrir Google Cloud",
    )

    /** Nome amigável da voz na lista. */
    val voiceName = FieldGuide(
        "Dê um nome fácil para reconhecer esta voz na lista (ex.: Voz feminina, " +
            "Narrador). É só um apelido seu — o que liga na voz de verdade é o ID do " +
            "campo abaixo."
    )

    /**
     * Text plus a link to the service's dashboard. The button label quoted in the text, “Ativar e
     * ouvir”, is literal and is not tied to any code here.
     */
    val auddToken = FieldGuide(
        "O que é: o token do serviço AudD, que reconhece a música que está tocando. Como " +
            "pegar: entre em dashboard.audd.io, crie a conta grátis, copie seu api_token " +
            "no painel e cole aqui. Depois toque em “Ativar e ouvir”. Tem requisições de " +
            "teste gratuitas; depois pode ser pago. Nunca compartilhe o token.",
        url = "https://dashboard.audd.io",
        urlLabel = "Pegar token do AudD",
    )

    /**
     * Text only. It tells the user the fact stays in the profile on this device, but this object
     * does not store or read memories.
     */
    val memory = FieldGuide(
        "Escreva um fato que você quer que o DalratixBot lembre nas conversas (ex.: " +
            "“gosto de café sem açúcar”). Toque em “Adicionar”. Fica salvo só no seu " +
            "perfil neste aparelho."
    )

    /**
     * The six-character minimum is only stated in the text; this object checks nothing. Together
     * with the next two guides it makes up the export and import password help.
     */
    val backupPassword = FieldGuide(
        "Crie uma senha (mínimo 6 caracteres) só para proteger o arquivo de backup com " +
            "suas APIs e configurações. Você vai precisar dela para importar o backup em " +
            "outro celular/web — guarde bem, pois sem ela ninguém consegue abrir o arquivo."
    )

    /**
     * Its wording refers to “the field above”, so it assumes the confirmation field sits right
     * under the one guided by backupPassword.
     */
    val backupPasswordConfirm = FieldGuide(
        "Repita exatamente a mesma senha do campo acima, para confirmar que você não " +
            "digitou errado."
    )

    /**
     * Used on the import side. The text assumes the same password that was chosen with
     * backupPassword at export time.
     */
    val backupImportPassword = FieldGuide(
        "Digite a senha que você criou quando exportou este arquivo de backup. É ela que " +
            "destrava suas APIs e configurações importadas."
    )

    /**
     * The word APAGAR is quoted literally, in uppercase. Nothing in this object compares the
     * user's input against it; the string only tells the user what to type.
     */
    val deleteConfirm = FieldGuide(
        "Para evitar apagar sem querer, digite a palavra APAGAR (em maiúsculas) neste " +
            "campo. Só então o botão de apagar definitivamente é liberado."
    )

    /**
     * Warns against pasting API keys into the message. It also names the “Responder agora” button
     * literally, so renaming that button means editing this text.
     */
    val supportText = FieldGuide(
        "Descreva com suas palavras o que aconteceu: o que você tentou fazer, o que " +
            "esperava e o que deu errado. Não cole suas chaves de API aqui. Em dificuldade, " +
            "“Responder agora” responde na hora mesmo sem API preenchida."
    )

    /**
     * Text only, and it marks the field as optional. It is the last fixed guide; the
     * provider-dependent guides after it are built by functions on each call instead of being
     * stored.
     */
    val supportContact = FieldGuide(
        "Opcional: um e-mail ou WhatsApp para o desenvolvedor responder, se você enviar " +
            "para ele. Pode deixar vazio."
    )

    /** Campo da chave de API de um provedor do motor de raciocínio. */
    fun llm(provider: String): FieldGuide = when (provider) {
        "GEMINI" -> FieldGuide(
            "O que é: a chave que liga o DalratixBot ao Gemini (Google). Como pegar: entre em " +
                "aistudio.google.com/apikey com sua conta Google, toque em “Create API key” " +
                "(criar chave), copie a chave e cole aqui. Depois toque em “Salvar motor de " +
                "raciocínio”. Tem uso gratuito com limites. Nunca compartilhe sua chave.",
            url = "https://aistudio.google.com/apikey",
            urlLabel = "Abrir Google AI Studio",
        )
        "GROQ" -> FieldGuide(
            "O que é: a chave que liga o DalratixBot à Groq (respostas bem rápidas). Como pegar: " +
                "entre em console.groq.com/keys, faça login/crie a conta, toque em “Create API " +
                "Key”, copie a chave e cole aqui. Depois toque em “Salvar motor de raciocínio”. " +
                "Tem plano gratuito com limites. Nunca compartilhe sua chave.",
            url = "https://console.groq.com/keys",
            urlLabel = "Abrir console da Groq",
        )
        "CLAUDE" -> FieldGuide(
            "O que é: a chave que liga o DalratixBot ao Claude (Anthropic). Como pegar: entre em " +
                "console.anthropic.com, faça login/crie a conta, abra a área de API Keys, toque " +
                "em criar chave (Create Key), copie a chave inteira e cole aqui. Depois toque em " +
                "“Salvar motor de raciocínio”. Uso da API do Claude normalmente é pago (créditos " +
                "na conta Anthropic). Nunca compartilhe sua chave.",
            url = "https://console.anthropic.com",
            urlLabel = "Abrir console da Anthropic",
        )
        "CHATGPT" -> FieldGuide(
            "O que é: a chave que liga o DalratixBot ao ChatGPT (OpenAI). Como pegar: entre em " +
                "platform.openai.com/api-keys, faça login/crie a conta, toque em “Create new " +
                "secret key”, copie a chave (ela só aparece uma vez) e cole aqui. Depois toque " +
                "em “Salvar motor de raciocínio”. Uso da API da OpenAI normalmente é pago " +
                "(créditos na conta). Nunca compartilhe sua chave.",
            url = "https://platform.openai.com/api-keys",
            urlLabel = "Abrir plataforma da OpenAI",
        )
        "MUSE" -> FieldGuide(
            "O que é: a chave que liga o DalratixBot ao Muse Spark (Meta). Como pegar: entre em " +
                "dev.meta.ai, faça login, abra API Keys, crie uma chave, copie e cole aqui. " +
                "Depois toque em “Salvar motor de raciocínio”. Confira no site da Meta se há uso " +
                "gratuito ou cobrança. Nunca compartilhe sua chave.",
            url = "https://dev.meta.ai/api-keys",
            urlLabel = "Abrir dev.meta.ai",
        )
        else -> FieldGuide(
            "Cole aqui a chave de API do provedor escolhido, gerada no site oficial dele, e " +
                "toque em salvar. Nunca compartilhe sua chave."
        )
    }

    /** Campo da chave de API de um provedor de voz (Cartesia; qualquer outro usa ElevenLabs). */
    fun voiceKey(provider: String): FieldGuide = if (provider == "Cartesia") FieldGuide(
        "O que é: a chave que faz o DalratixBot falar com vozes da Cartesia. Como pegar: entre " +
            "em play.cartesia.ai/keys, faça login/crie a conta, crie uma API key e copie a " +
            "chave inteira — ela começa com sk_car_. Cole aqui sem espaços e toque em “Salvar " +
            "chave de voz”. Atenção: chave da ElevenLabs não funciona neste campo (e a da " +
            "Cartesia não funciona no campo da ElevenLabs). Tem uso gratuito limitado e planos " +
            "pagos. Sem chave, ele usa a voz do próprio celular. Nunca compartilhe sua chave.",
        url = "https://play.cartesia.ai/keys",
        urlLabel = "Abrir chaves da Cartesia",
    ) else FieldGuide(
        "O que é: a chave que faz o DalratixBot falar com vozes da ElevenLabs. Como pegar: entre " +
            "em elevenlabs.io, faça login/crie a conta, abra seu perfil/configurações > API Keys, " +
            "crie/copie a chave e cole aqui. Depois toque em “Salvar chave de voz”. Atenção: " +
            "chave da Cartesia (sk_car_) não funciona neste campo. Tem uso gratuito limitado e " +
            "planos pagos. Sem chave, ele usa a voz do próprio celular. Nunca compartilhe sua chave.",
        url = "https://elevenlabs.io",
        urlLabel = "Abrir ElevenLabs",
    )

    /** Campo do ID da voz de um provedor de voz. */
    fun voiceId(provider: String): FieldGuide = FieldGuide(
        "O que é: o código (ID) da voz no provedor $provider. Como pegar: entre no site do " +
            "$provider, abra a biblioteca de vozes (Voice Library/Voices), escolha a voz e " +
            "copie o Voice ID dela; cole aqui e toque em “Adicionar voz”. Sem ID válido, a " +
            "voz salva não toca.",
        url = if (provider == "Cartesia") "https://play.cartesia.ai/keys" else "https://elevenlabs.io",
        urlLabel = "Abrir $provider",
    )
}
