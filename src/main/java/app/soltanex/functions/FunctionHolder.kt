package app.soltanex.functions

/** Хранит обработчик без аргументов. */
class FunctionHolder(
    val function: () -> Unit,
)
