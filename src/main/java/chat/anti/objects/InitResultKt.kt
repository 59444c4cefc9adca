package chat.anti.objects
