package chat.anti.usecases.rate
