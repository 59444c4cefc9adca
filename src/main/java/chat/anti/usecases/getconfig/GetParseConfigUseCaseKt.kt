package chat.anti.usecases.getconfig
